package com.torlatro.commons.utils;

import static org.junit.Assert.assertEquals;

import com.torlatro.commons.data.GroupDataHolder;
import com.torlatro.commons.data.RepeatedGroupDataHolder;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.kxml2.kdom.Document;
import org.kxml2.io.KXmlParser;
import org.w3c.dom.Element;

public class XmlUtilsTest {

	static final String SUBMISSION = "<data id='hh'><head>Ana</head><grp><village>North</village></grp>"
			+ "<member><name>Ana</name><age>40</age></member><member><name>Ben</name><age>12</age></member>"
			+ "<meta><instanceID>uuid:1</instanceID></meta></data>";

	static Element dom() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(SUBMISSION.getBytes("UTF-8"))).getDocumentElement();
	}

	@Test
	public void flattensRepeatsIntoIndexedColumns() throws Exception {
		List<String> repeats = Collections.singletonList("member*");
		Map<String, String> wide = XmlUtils.extractValuesWideFormat(dom(), "hh", false, repeats,
				Collections.singletonMap("/data/member[2]/age", "13"));
		assertEquals("{head=Ana, village=North, name_1=Ana, age_1=40, name_2=Ben, age_2=13, instanceID=uuid:1}", wide.toString());

		KXmlParser parser = new KXmlParser();
		parser.setInput(new ByteArrayInputStream(SUBMISSION.getBytes("UTF-8")), "UTF-8");
		Document kml = new Document();
		kml.parse(parser);
		assertEquals(wide.toString().replace("13", "12"), KmlUtils.extractValues(kml.getRootElement(), repeats).toString());
	}

	@Test
	public void buildsTheLongFormatTree() throws Exception {
		GroupDataHolder root = XmlUtils.extractValuesLongFormat(dom(), false, Arrays.asList("member"), "name", null);
		List<GroupDataHolder> members = ((RepeatedGroupDataHolder) root.get("member")).getInstances();
		assertEquals(2, members.size());
		assertEquals("Ben", members.get(1).findSingleFieldValue("name"));
		assertEquals("North", root.findSingleFieldValue("village"));
	}

}
