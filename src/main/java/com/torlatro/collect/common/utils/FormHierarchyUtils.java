package com.torlatro.collect.common.utils;

import com.torlatro.collect.common.logic.HierarchyElementInfo;
import com.torlatro.collect.common.logic.ImagePreview;
import com.torlatro.collect.common.logic.PreviewInfoHandler;
import com.torlatro.commons.utils.HTMLDisplayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;

/**
 * Creates an HTML tree for a list of HierarchyElementInfo objects
 */
public class FormHierarchyUtils {

	public static final int EXPANDED = 2;

	/**
	 * Generate and return the HTML file content with the items tree
	 *
	 * @param items list of elements to be added to the tree
	 * @param currentPath path of the current element selected (may also be null or empty string)
	 * @param customStyles custom styles to be inserted into the HTML template
	 * @param defaultFontHexColor font color to be applied by default to tree items
	 * @param indentationBasePx indentation require to the top most elements
	 * @param itemPaddingTopPx top padding to be applied to each item
	 * @param itemPaddingRightPx right padding to be applied to each item
	 * @param itemPaddingBottomPx bottom padding to be applied to each item
	 * @param indentationPerLevelPx indentation require per level to nested items
	 * @param previewHandler provides previews and labels for items with preview info
	 * @return the HTML file content as a String
	 */
	public static String getFormHierarchyHTML(List<? extends HierarchyElementInfo> items, String currentPath,
			String customStyles, String defaultFontHexColor,
			int indentationBasePx, int itemPaddingTopPx, int itemPaddingRightPx, int itemPaddingBottomPx, int indentationPerLevelPx, PreviewInfoHandler previewHandler) {
		// get HTML file as String
		InputStream htmlTemplateIS =
				FormHierarchyUtils.class.getResourceAsStream("/form_hierarchy_html_template.html");
		if (htmlTemplateIS == null) {
			throw new RuntimeException("Could not retrieve HTML template for Form Hierarchy View. Resource not found.");
		}
		String htmlTemplate;
		try {
			htmlTemplate = IOUtils.toString(htmlTemplateIS, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException("Could not retrieve HTML template for Form Hierarchy View.", e);
		} finally {
			IOUtils.closeQuietly(htmlTemplateIS);
		}
		
		if (StringUtils.isBlank(currentPath)) {
			currentPath = "";
		}
		if (StringUtils.isBlank(customStyles)) {
			customStyles = "";
		}
		
		// create tree HTML content items
		StringBuilder treeHTMLContent = new StringBuilder();
		int currentIndentationLevel = 0;
		int itemIndex = 0;
		for (HierarchyElementInfo item : items) {
			//ensure proper closing of nested lists/ menus
			int indentLevelDiff = currentIndentationLevel - item.getIndentationLevel();
			if (indentLevelDiff > 0) {
				while (indentLevelDiff > 0) {
					treeHTMLContent.append("</ul></li>");
					indentLevelDiff--;
				}
			}
			
			// update indentation level			
			currentIndentationLevel = item.getIndentationLevel();

			// set font color to default for branch element if item not provided with any color
			String fontHexColorSpec;
			if (item.getFontHexColor() != null) {
				fontHexColorSpec = item.getFontHexColor();
			} else {
				fontHexColorSpec = defaultFontHexColor;
			}
			
			if (item.getChildren() != null && item.getChildren().size() != 0) { // Branch element					
				treeHTMLContent.append("<li><div class=\"html-tree-item\" data-index=\"")
					.append(itemIndex)
					.append("\" style=\"padding: ")
					.append(itemPaddingTopPx).append("px ")
					.append(itemPaddingRightPx).append("px ")
					.append(itemPaddingBottomPx + 2).append("px ");
				if (currentIndentationLevel == 0) { // top most level, apply only base indentation
					treeHTMLContent.append(indentationBasePx);
				} else { // apply base indentation plus indentation of the current level
					treeHTMLContent.append(currentIndentationLevel * indentationPerLevelPx + indentationBasePx);
				}
				treeHTMLContent.append("px\"><span class=\"caret");
				if (item.getType() == EXPANDED) {
					treeHTMLContent.append(" caret-down");
				}
				treeHTMLContent.append("\"></span>");
				treeHTMLContent.append(getItemHTML(item, fontHexColorSpec, previewHandler));
				treeHTMLContent.append("</div><ul class=\"nested");
				if (item.getType() == EXPANDED) {
					treeHTMLContent.append(" active");
				}
				treeHTMLContent.append("\">");
			} else { // Leaf element
				treeHTMLContent.append("<li class=\"html-tree-item leaf\" data-index=\"")
					.append(itemIndex)
					.append("\" style=\"padding: ")
					.append(itemPaddingTopPx).append("px ")
					.append(itemPaddingRightPx).append("px ")
					.append(itemPaddingBottomPx).append("px ");
				if (currentIndentationLevel == 0) { // top most level, apply only base indentation
					treeHTMLContent.append(indentationBasePx);
				} else { // apply base indentation plus indentation of the current level
					treeHTMLContent.append(currentIndentationLevel * indentationPerLevelPx + indentationBasePx);
				}
				treeHTMLContent.append("px\">");
				treeHTMLContent.append(getItemHTML(item, fontHexColorSpec, previewHandler));
				treeHTMLContent.append("</li>");
			}
			itemIndex ++;
		}
		// final closing of nested lists/ menus
		while (currentIndentationLevel > 0) {
			treeHTMLContent.append("</ul></li>");
			currentIndentationLevel--;
		}
		
		// replace HTML template items with relevant content
		htmlTemplate = htmlTemplate.replace("{{CUSTOM_STYLES}}", customStyles)
				.replace("{{CURRENT_PATH}}", currentPath)
				.replace("{{TREE_CONTENT}}", treeHTMLContent.toString());
		
		return htmlTemplate;
	}
	
	/**
	 * Creates HTML for an Item
	 */
	private static String getItemHTML(HierarchyElementInfo item, String fontHexColorSpec, PreviewInfoHandler previewHandler) {
		// add primary text
		String itemHTML = "<div class=\"html-tree-label\" style=\"color: " + fontHexColorSpec + "\">" + getSafeHTMLLabel(item.getPrimaryText()) + "</div>";
		// add secondary text if present
		itemHTML += StringUtils.isNotBlank(item.getSecondaryText()) ? "<div class=\"html-tree-answer\" style=\"color: " + fontHexColorSpec + "\">" + StringEscapeUtils.escapeHtml4(item.getSecondaryText()).replace("\n", "<br/>") + "</div>" : "";
		
		if (item.getPreviewInfo() != null) {
			switch (item.getPreviewInfo().getPreviewType()) {
				case AUDIO:
					itemHTML += "<div class=\"html-tree-audio\"><button></button></div>";
					break;
				case VIDEO:
					itemHTML += "<div class=\"html-tree-video\"><button></button></div>";
					break;
				case IMAGE:
					ImagePreview imagePreview = previewHandler.getImagePreview(item.getPreviewInfo());
					if (imagePreview != null) {
						itemHTML += "<div class=\"html-tree-img\"><img src=\"data:image/png;base64,"
								+ imagePreview.getBase64EncodedImage() + "\" "
								+ "style=\"width:" + imagePreview.getImageWidth() + "px; "
								+ "height:" + imagePreview.getImageHeight() + "px\"/></div>";
					}
					break;
				case GEOTRACE:
				case GEOPOINT:
				case GEOSHAPE:
					itemHTML += "<div class=\"html-tree-geo\"><button>" + previewHandler.getPreviewButtonLabel() + "</button></div>";
					break;
				default:
					break;
			}

		}

		return itemHTML;
	}

	/**
	 * Converts the raw text to displayable HTML and normalizes it through Jsoup.
	 */
	private static String getSafeHTMLLabel(String rawText) {
		String html = HTMLDisplayUtils.getDisplayableHTML(rawText);
		return StringUtils.isNotBlank(html) ? Jsoup.parse(html).body().html() : html;
	}
}
