// Stand-in for the host platform (not the platform itself): reads a serialized document. The stand-in's format is plain
// XML: each element under the root is a row named by its tag, and each element under a row is a property with its
// text, e.g. <DeployScript><Script><number>s1</number><context>var a;</context></Script></DeployScript>.
// A form's content in the stand-in's form (its JSON form, as deploy files hold it) is read as one row of its fields;
// that row is the document itself, not a collection row, so it keeps its id.
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.OrmException;

public class DcxmlSerializer {
	private final DcBinder binder;
	private boolean ignorePkValue;

	public DcxmlSerializer(DcBinder binder) {
		this.binder = binder;
	}

	/** Rows read from the document get no "id". */
	public void setColloctionIgnorePKValue(boolean ignorePkValue) {
		this.ignorePkValue = ignorePkValue;
	}

	public Object deserializeFromString(String xml, Object target) {
		if (xml != null && xml.trim().startsWith("{")) {
			return binder.bind(new ArrayList<>(List.of(formRow(xml))));
		}
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new IllegalArgumentException("not a serialized document: " + e.getMessage(), e);
		}
		List<DynamicObject> rows = new ArrayList<>();
		for (Element element : children(root)) {
			DynamicObject row = new DynamicObject(element.getTagName());
			for (Element property : children(element)) {
				if (!(ignorePkValue && "id".equals(property.getTagName()))) {
					row.set(property.getTagName(), property.getTextContent());
				}
			}
			rows.add(row);
		}
		return binder.bind(rows);
	}

	private static List<Element> children(Element parent) {
		List<Element> children = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				children.add((Element) node);
			}
		}
		return children;
	}

	private static DynamicObject formRow(String json) {
		try {
			DynamicObject row = new DynamicObject("form");
			JSON.parseObject(json).forEach(row::set);
			return row;
		} catch (JSONException e) {
			throw new OrmException("not a serialized document: " + e.getMessage());
		}
	}
}
