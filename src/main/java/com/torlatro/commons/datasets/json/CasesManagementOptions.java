/*
 * Holds the settings for how cases are shown and entered (display mode, tree and table options,
 * enumerator dataset, entry mode) as a plain bean whose accessors Lombok generates.
 */
package com.torlatro.commons.datasets.json;

import com.torlatro.commons.datasets.xml.EnumeratorAppearanceEntryModeDef;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CasesManagementOptions {
	private String displayMode;
	private boolean showFinalizedSentWhenTree;
	private List<String> showColumnsWhenTable;
	private String enumeratorDatasetId;
	private String otherUserCode;
	private EnumeratorAppearanceEntryModeDef entryMode;
}
