/*
 * Loads api-data.xml, from the classpath if present and otherwise from the stubs/server-data path,
 * into insertion-ordered lists and maps of categories, employment types, companies, cities, forms
 * and jobs. Jobs are read last and take their company, coordinates and form from the collections
 * built before them, and a form naming a base copies that base's questions, so the base Form
 * element must come earlier in the document. X builds a response string through chained open,
 * element and close calls, escaping attribute values and text.
 */
package apiserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The jobs, companies, categories and forms of the replacement API, read from api-data.xml, and a tiny XML writer. */
final class Data {
	static final class City { String name, state, country; double lat, lon; }
	static final class Question { String id, type, format, text; boolean req; Map<String, String> answers = new LinkedHashMap<>(); }
	static final class Job {
		String did, title, city, state, country, pay, type, apply, desc, reqs;
		Element company, details, report;
		double lat = Double.NaN, lon = Double.NaN;
		int days;
		List<String> cats;
		Set<String> req = new HashSet<>();
		List<Question> form;

		String companyName() { return company.getAttribute("name"); }
		String companyDid() { return company.getAttribute("DID"); }
		Date posted() {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 9);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.add(Calendar.DATE, -days);
			return c.getTime();
		}
		String location() { return city == null ? "Nationwide" : state + " - " + city; }
		String teaser() {
			String t = desc.replaceAll("<[^>]*>", "").trim();
			return t.length() > 120 ? t.substring(0, 117) + "..." : t;
		}
		boolean screener() {
			for (Question q : form == null ? List.<Question>of() : form) if (q.type.equals("Screener")) return true;
			return false;
		}
		List<String> requirements() {
			List<String> r = new ArrayList<>(req);
			if (apply != null) r.add("isexternal");
			if (screener() && !r.contains("hasscreener")) r.add("hasscreener");
			return r;
		}
	}

	final Element config;
	final List<Element> categories = new ArrayList<>();
	final Map<String, String> empTypes = new LinkedHashMap<>();
	final Map<String, Element> companies = new LinkedHashMap<>();
	final List<City> cities = new ArrayList<>();
	final Map<String, Job> jobs = new LinkedHashMap<>();

	Data() throws Exception {
		File f = new File("stubs/server-data/api-data.xml");
		InputStream in = Data.class.getResourceAsStream("/api-data.xml");
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in != null ? in : new FileInputStream(f)).getDocumentElement();
		config = kids(root, "AppConfiguration").get(0);
		categories.addAll(kids(root, "Category"));
		for (Element e : kids(root, "EmpType")) empTypes.put(e.getAttribute("code"), e.getAttribute("name"));
		for (Element e : kids(root, "Company")) companies.put(e.getAttribute("DID"), e);
		for (Element e : kids(root, "City")) {
			City c = new City();
			c.name = e.getAttribute("name");
			c.state = e.getAttribute("state");
			c.country = e.getAttribute("country");
			c.lat = Double.parseDouble(e.getAttribute("lat"));
			c.lon = Double.parseDouble(e.getAttribute("lon"));
			cities.add(c);
		}
		Map<String, List<Question>> forms = new LinkedHashMap<>();
		for (Element e : kids(root, "Form")) {
			List<Question> qs = new ArrayList<>(e.hasAttribute("base") ? forms.get(e.getAttribute("base")) : List.of());
			for (Element qe : kids(e, "Q")) {
				Question q = new Question();
				q.id = qe.getAttribute("id");
				q.type = qe.getAttribute("type");
				q.format = qe.getAttribute("format");
				q.text = qe.getAttribute("text");
				q.req = Boolean.parseBoolean(qe.getAttribute("req"));
				for (Element a : kids(qe, "A")) q.answers.put(a.getAttribute("id"), a.getTextContent());
				qs.add(q);
			}
			forms.put(e.getAttribute("id"), qs);
		}
		for (Element e : kids(root, "Job")) {
			Job j = new Job();
			j.did = e.getAttribute("DID");
			j.title = e.getAttribute("title");
			j.company = companies.get(e.getAttribute("company"));
			j.country = e.hasAttribute("country") ? e.getAttribute("country") : "US";
			if (e.hasAttribute("city")) {
				j.city = e.getAttribute("city");
				j.state = e.getAttribute("state");
				for (City c : cities) if (c.name.equals(j.city) && c.state.equals(j.state)) { j.lat = c.lat; j.lon = c.lon; }
			}
			j.pay = e.getAttribute("pay");
			j.type = e.getAttribute("type");
			j.cats = Arrays.asList(e.getAttribute("categories").split(","));
			j.days = Integer.parseInt(e.getAttribute("days"));
			if (e.hasAttribute("req")) j.req.addAll(Arrays.asList(e.getAttribute("req").split(",")));
			j.form = forms.get(e.getAttribute("form"));
			j.apply = e.hasAttribute("apply") ? e.getAttribute("apply") : null;
			j.desc = text(e, "Description");
			j.reqs = text(e, "Requirements");
			j.details = kids(e, "Details").isEmpty() ? null : kids(e, "Details").get(0);
			j.report = kids(e, "Report").isEmpty() ? null : kids(e, "Report").get(0);
			jobs.put(j.did, j);
		}
	}

	static List<Element> kids(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		if (parent != null) for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || n.getNodeName().equals(name))) list.add((Element) n);
		return list;
	}

	static String text(Element parent, String name) {
		List<Element> l = kids(parent, name);
		return l.isEmpty() ? null : l.get(0).getTextContent();
	}

	/** A tiny XML writer: o(pen), c(lose), e(lement with text; skipped when the value is null). */
	static final class X {
		static final String DATE = "yyyy-MM-dd'T'HH:mm:ss";
		final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

		X o(String n, String... attr) {
			b.append('<').append(n);
			for (int i = 0; i < attr.length; i += 2) b.append(' ').append(attr[i]).append("=\"").append(esc(attr[i + 1])).append('"');
			b.append('>');
			return this;
		}
		X c(String n) { b.append("</").append(n).append('>'); return this; }
		X e(String n, Object v, String... attr) {
			if (v != null) o(n, attr).b.append(esc(v instanceof Date ? new SimpleDateFormat(DATE).format((Date) v) : String.valueOf(v)));
			return v == null ? this : c(n);
		}
		static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
		@Override public String toString() { return b.toString(); }
	}
}
