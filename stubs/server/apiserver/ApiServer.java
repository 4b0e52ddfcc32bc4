/*
 * Serves the app's HTTP API from memory: handle reads each exchange, route picks a handler by the
 * end of the lowercased path, and the handler answers in XML, JSON, plain text or HTML. The static
 * maps and lists hold every user, resume, cover letter, saved job, application, device, mail and
 * feedback record, while jobs, cities, categories, companies and config come from DATA, read once
 * at class initialisation. start clears the collections and resets the id counter, and route
 * always runs while handle holds the lock. addUser and lastMail take the same lock for callers
 * outside HTTP.
 */
package apiserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import apiserver.Data.City;
import apiserver.Data.Job;
import apiserver.Data.Question;
import apiserver.Data.X;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Replacement of the app's web API (com.sun.net.httpserver): answers every call the app makes from
 * api-data.xml and from the state earlier calls created. State is guarded by ApiServer.class.
 */
public final class ApiServer {
	/**
	 * temp holds the last temporary password, which works as a second password until
	 * changePassword clears it; password is null for users made by Facebook login, who are found
	 * by facebookToken.
	 */
	public static final class User { public String id, email, password, temp, first, last, city, state, zip, country, facebookToken; }
	/**
	 * user is the owner's external id; upload replaces text with text taken from the uploaded
	 * file.
	 */
	public static final class Resume { public String id, user, title, visibility, text, fileName; public byte[] file; public Date created = new Date(); }
	public static final class CoverLetter { public String id, user, name, text; public Date created = new Date(); }
	/**
	 * user is null for anonymous applications, which are then told apart by sid; resume holds
	 * either a stored resume id or, next to resumeFile, an uploaded file name.
	 */
	public static final class Application {
		public String id, user, sid, did, ipath, resume;
		public byte[] resumeFile;
		public Map<String, String> responses = new LinkedHashMap<>();
		public Date date = new Date();
	}
	/**
	 * Stored in DEVICES under apid, the device_token sent at registration; subscriptions gather
	 * every field sent to update.
	 */
	public static final class Device { public String apid, locale, os, site, user; public Map<String, String> subscriptions = new LinkedHashMap<>(); }

	public static final Map<String, User> USERS = new LinkedHashMap<>();
	public static final Map<String, Resume> RESUMES = new LinkedHashMap<>();
	/**
	 * Cover letters are only added by apply, from the CoverLetter element of a signed-in
	 * application.
	 */
	public static final List<CoverLetter> COVER_LETTERS = new ArrayList<>();
	/** user id -> job DID -> date saved */
	public static final Map<String, Map<String, Date>> SAVED = new LinkedHashMap<>();
	public static final List<Application> APPLICATIONS = new ArrayList<>();
	public static final Map<String, Device> DEVICES = new LinkedHashMap<>();
	/** {recipient, subject, text} of every email the service sent */
	public static final List<String[]> MAILS = new ArrayList<>();
	/**
	 * FEEDBACK holds the decoded form fields of each accepted feedback post, JOB_VIEWS the flat
	 * JSON fields of each job view event.
	 */
	public static final List<Map<String, String>> FEEDBACK = new ArrayList<>(), JOB_VIEWS = new ArrayList<>();

	/**
	 * A loading failure becomes ExceptionInInitializerError, so the first use of the class fails
	 * instead of running with no data.
	 */
	static final Data DATA;
	static {
		try {
			DATA = new Data();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	/**
	 * Two decimal numbers with any non-numeric text between, e.g. "41.88, -87.63" gives 41.88 and
	 * -87.63; both need a decimal point, so "41, -87" is taken as a place name.
	 */
	static final Pattern LATLON = Pattern.compile("\\s*(-?\\d+\\.\\d+)\\s*[^\\d.-]*\\s*(-?\\d+\\.\\d+)\\s*");
	static final String NO_ONLINE = "Job does not accept online applications.";
	static HttpServer server;
	/**
	 * Counter behind id(); start sets it to 1000, so the first id handed out ends in 1001.
	 */
	static int ids;

	/**
	 * A finished response: HTTP status, media type without charset, and body text.
	 */
	record Out(int code, String type, String body) {}

	public static void main(String[] args) throws IOException {
		// Port 8089 when no argument is given; a non-numeric argument throws
		// NumberFormatException.
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("API server on port " + server.getAddress().getPort());
	}

	/** Starts on the port with empty state. */
	public static void start(int port) throws IOException {
		synchronized (ApiServer.class) {
			// Done under the class lock that handle takes, so no request sees the collections half
			// cleared.
			for (Map<?, ?> m : List.of(USERS, RESUMES, SAVED, DEVICES)) m.clear();
			for (List<?> l : List.of(COVER_LETTERS, APPLICATIONS, MAILS, FEEDBACK, JOB_VIEWS)) l.clear();
			ids = 1000;
		}
		// Backlog 0 leaves the connection queue length to the system default.
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", ApiServer::handle);
		// Requests arrive on many threads, but the lock in handle still runs route for one request
		// at a time.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static void stop() {
		if (server != null) {
			// HttpServer.stop does not shut down the executor it was given, so the pool's threads
			// are stopped here.
			server.stop(0);
			((ExecutorService) server.getExecutor()).shutdownNow();
			server = null;
		}
	}

	/** Creates a user as /v2/user/create does; returns its external id. */
	public static synchronized String addUser(String email, String password, String first, String last, String country) {
		// Map.of throws NullPointerException on any null argument, before createUser validates
		// anything.
		Map<String, String> f = Map.of("Email", email, "Password", password, "FirstName", first, "LastName", last, "CountryCode", country);
		Object u = createUser(new TreeMap<>(f));
		// createUser returns error text instead of a User; it becomes the exception's message
		// here.
		if (u instanceof String) throw new IllegalArgumentException((String) u);
		return ((User) u).id;
	}

	/** The text of the last email sent to the address, or null. */
	public static synchronized String lastMail(String to) {
		String text = null;
		// Scans to the end so the latest matching mail wins; the address comparison ignores case.
		for (String[] m : MAILS) if (m[0].equalsIgnoreCase(to)) text = m[2];
		return text;
	}

	/**
	 * One parsed request: path without query, base URL for links in responses, query parameters,
	 * raw body, and the body's XML fields once parsed.
	 */
	static final class Req {
		final String path, base;
		final byte[] body;
		final Map<String, String> q;
		Map<String, String> f;

		Req(HttpExchange ex, byte[] body) {
			path = ex.getRequestURI().getPath();
			// Links always use http with the client's Host header, so they point back at the host
			// and port the client used.
			base = "http://" + ex.getRequestHeaders().getFirst("Host");
			q = form(ex.getRequestURI().getRawQuery());
			this.body = body;
		}
		String q(String k) { return q.get(k); }
		/** The fields of a <Request> body. */
		String f(String k) {
			// Parsed on the first call: each direct child of the body's root element becomes a
			// case-insensitive field, later duplicates overwriting earlier ones; a body that is
			// not XML gives no fields.
			if (f == null) {
				f = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				Element root = xml(body);
				if (root != null) for (Element e : Data.kids(root, null)) f.put(e.getNodeName(), e.getTextContent().trim());
			}
			String v = f.get(k);
			// Empty text counts as missing, so callers only need a null check.
			return v == null || v.isEmpty() ? null : v;
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		Out out;
		try {
			// The body is read before taking the lock, so a slow upload does not hold up other
			// requests.
			Req r = new Req(ex, ex.getRequestBody().readAllBytes());
			synchronized (ApiServer.class) {
				out = route(r);
			}
		} catch (Exception e) {
			// Any exception from parsing or a handler becomes a 500 whose body is the exception's
			// toString.
			out = new Out(500, "text/plain", String.valueOf(e));
		}
		byte[] b = out.body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", out.type + "; charset=utf-8");
		// Length -1 tells HttpServer there is no body; 0 would instead mean chunked output of
		// unknown length.
		ex.sendResponseHeaders(out.code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	static Out route(Req r) {
		// Handlers are chosen by the end of the lowercased path with trailing slashes removed, so
		// any prefix is accepted; e.g. "/API/V1/JobSearch/" becomes "/api/v1/jobsearch".
		String p = r.path.toLowerCase().replaceAll("/+$", "");
		Matcher m;
		if (p.endsWith("/v1/jobsearch")) return search(r);
		if (p.endsWith("/v2/job")) return job(r);
		if (p.endsWith("/v1/categories")) return categories();
		if (p.endsWith("/v1/jobreport")) return report(r);
		if (p.endsWith("/v1/recommendations/forjob")) return forJob(r);
		if (p.endsWith("/v1/recommendations/foruser")) return forUser(r);
		if (p.endsWith("/employerprofile/getcompanydetails.aspx")) return company(r);
		if (p.endsWith("/v1/application/blank")) return blank(r);
		if (p.endsWith("/cbapi/application")) return apply(r);
		if (p.endsWith("/v1/user/checkexisting")) return checkUser(r);
		if (p.endsWith("/v1/socialauth/login.xml")) return facebook(r);
		if (p.endsWith("/v1/user/retrieve")) return retrieveUser(r);
		if (p.endsWith("/v2/user/create")) {
			// This call fills r.f, which createUser then reads directly; without it r.f would
			// still be null.
			r.f("Email");
			Object u = createUser(r.f);
			// Only one of Error and ResponseExternalID gets a value, depending on whether
			// createUser returned text or a User.
			X x = new X().o("ResponseUserCreate").o("Errors").e("Error", u instanceof String ? u : null).c("Errors");
			return xml(x.e("ResponseExternalID", u instanceof User ? ((User) u).id : null).c("ResponseUserCreate"));
		}
		if (p.endsWith("/v1/temporarypassword/sendemail.xml")) return temporaryPassword(r);
		if (p.endsWith("/v1/user/changepw")) return changePassword(r);
		if (p.endsWith("/v1/savedjob/list")) return savedJobs(r);
		if (p.endsWith("/v1/savedjob/create") || p.endsWith("/v1/savedjob/delete")) return saveJobs(r, p.endsWith("create"));
		// The op is the last path segment, already lowercased, e.g. /v2/Resume/Upload gives
		// upload.
		if (p.matches(".*/v2/resume/(ownall|retrieve|create|upload|delete)")) return resume(r, p.substring(p.lastIndexOf('/') + 1));
		if (p.endsWith("/v1/coverletter/list")) return coverLetters(r);
		if (p.endsWith("/sharejoblink.aspx")) return share(r);
		if (p.endsWith("/jobviews")) return jobViews(r);
		if (p.endsWith("/mobile/appconfiguration.aspx")) {
			X x = new X().o("ResponseAppConfiguration").o("AppConfiguration");
			// Each child of the config element becomes one element with its trimmed text.
			for (Element e : Data.kids(DATA.config, null)) x.e(e.getNodeName(), e.getTextContent().trim());
			return xml(x.c("AppConfiguration").c("ResponseAppConfiguration"));
		}
		// Matched on the original path with case ignored, so the apid and user id keep their case;
		// a path containing /subscriptions/devices/ is treated as update whatever its last
		// segment, and the last segment is the user id only for attach_user.
		if ((m = Pattern.compile(".*/devices/([^/]+)/(register|attach_user/[^/]+|detach_user|update)$", Pattern.CASE_INSENSITIVE).matcher(r.path)).matches())
			return push(r, p.contains("/subscriptions/devices/") ? "update" : m.group(2), m.group(1), r.path.substring(r.path.lastIndexOf('/') + 1));
		// Reached only when no apid segment comes before register, as the pattern above needs one.
		if (p.endsWith("/devices/register")) return push(r, "register", null, null);
		if (p.endsWith("/seeker/app/feedback")) return feedback(r);
		if (p.endsWith("/seeker/app/register")) return registerPage(r);
		return new Out(404, "text/plain", "No such resource: " + r.path);
	}

	// ---- jobs

	static Out search(Req r) {
		X x = new X().o("ResponseJobSearch");
		double[] at = null;
		String inState = null;
		List<String> conflict = null;
		// Location is tried in order: explicit coordinates, a single matching city, a state name,
		// and otherwise a list of candidate cities.
		String loc = r.q("Location");
		if (loc != null) {
			Matcher m = LATLON.matcher(loc);
			String[] parts = loc.split(",");
			// Text before the first comma is the city or state name and text after it the state,
			// e.g. "Springfield, IL" gives Springfield and IL.
			String name = parts[0].trim(), st = parts.length > 1 ? parts[1].trim() : "";
			List<City> hits = new ArrayList<>();
			for (City c : DATA.cities) if (c.name.equalsIgnoreCase(name) && (st.isEmpty() || c.state.equalsIgnoreCase(st))) hits.add(c);
			if (m.matches()) at = new double[] { Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)) };
			else if (hits.size() == 1) at = new double[] { hits.get(0).lat, hits.get(0).lon };
			else if (hits.isEmpty() && st.isEmpty() && DATA.cities.stream().anyMatch(c -> c.state.equalsIgnoreCase(name))) inState = name;
			else {
				// Several matches become the conflict list; with none, cities whose name starts
				// with the first three letters are offered, e.g. "Chic" offers every city starting
				// with "chi".
				String prefix = name.toLowerCase().substring(0, Math.min(3, name.length()));
				if (hits.isEmpty()) for (City c : DATA.cities) if (c.name.toLowerCase().startsWith(prefix)) hits.add(c);
				conflict = hits.stream().map(c -> c.name + ", " + c.state).toList();
			}
		}
		// Any conflict, even an empty list, ends the search with TotalCount 0; LocationConflict is
		// written only when there are candidates.
		if (conflict != null) {
			x.e("TotalCount", 0).o("Results");
			if (!conflict.isEmpty()) {
				x.o("LocationConflict");
				for (String c : conflict) x.e("Location", c);
				x.c("LocationConflict");
			}
			return xml(x.c("Results").c("ResponseJobSearch"));
		}
		// Keywords split on commas and whitespace, the other lists on commas only; all are
		// lowercased and trimmed, with empty parts dropped.
		List<String> terms = csv(lower(r.q("Keywords")), "[,\\s]+"), emp = csv(lower(r.q("EmpType")), ","), cats = csv(lower(r.q("Category")), ",");
		List<String> reqs = csv(lower(r.q("ApplyRequirements")), ",");
		boolean or = "OR".equalsIgnoreCase(r.q("BooleanOperator")), exclude = "true".equalsIgnoreCase(r.q("ExcludeNational"));
		// Radius defaults to 30 miles; PostedWithin -1 means no age limit.
		int radius = num(r.q("Radius"), 30), within = num(r.q("PostedWithin"), -1);
		String company = r.q("CompanyName"), companyDid = r.q("CompanyDID"), country = r.q("CountryCode"), group = r.q("GroupingValue");
		Map<Job, Integer> score = new LinkedHashMap<>();
		for (Job j : DATA.jobs.values()) {
			int s = score(j, terms, or);
			// With keywords, a job scoring 0 is dropped; in AND mode score gives 0 as soon as one
			// term is missing.
			if (!terms.isEmpty() && s == 0 || country != null && !j.country.equalsIgnoreCase(country)) continue;
			// Jobs without a city are kept unless ExcludeNational is true, and skip the distance
			// and state tests; a job without coordinates is Double.MAX_VALUE miles away and so
			// outside any radius.
			if (j.city == null ? exclude : at != null && miles(at[0], at[1], j) > radius || inState != null && !j.state.equalsIgnoreCase(inState)) continue;
			// A job whose days exceeds PostedWithin is dropped; EmpType matches the job's type
			// code with case ignored.
			if (within >= 0 && j.days > within || !emp.isEmpty() && !emp.contains(j.type.toLowerCase())) continue;
			if (!cats.isEmpty() && j.cats.stream().noneMatch(c -> cats.contains(c.toLowerCase()))) continue;
			// Having any one of the requested requirements is enough.
			if (!reqs.isEmpty() && j.requirements().stream().noneMatch(reqs::contains)) continue;
			// CompanyName matches as a case-insensitive substring, CompanyDID only exactly.
			if (company != null && !j.companyName().toLowerCase().contains(company.toLowerCase()) || companyDid != null && !companyDid.equals(j.companyDid())) continue;
			// GroupingValue keeps only the jobs of one company-and-title group, the same value
			// groupOf writes into collapsed results.
			if (group == null || group.equals(groupOf(j))) score.put(j, s);
		}
		// A missing OrderBy becomes "null", which matches no key below and leaves the default
		// order.
		String by = String.valueOf(r.q("OrderBy")).toLowerCase();
		final double[] from = at;
		// OrderBy is matched by substring, so "DatePosted" sorts by fewest days first; a distance
		// order with no known point leaves every job equal.
		Comparator<Job> cmp = by.contains("date") || by.contains("post") ? Comparator.comparingInt(j -> -j.days)
				: by.contains("dist") ? Comparator.comparingDouble(j -> from == null ? 0 : miles(from[0], from[1], j))
				: by.contains("pay") || by.contains("salary") ? Comparator.comparingDouble(ApiServer::annualPay)
				: by.contains("title") ? Comparator.comparing(j -> j.title.toLowerCase())
				: by.contains("compan") ? Comparator.comparing(j -> j.companyName().toLowerCase()) : null;
		// desc only reverses an explicit order; the default is already highest score first, ties
		// broken by fewer days.
		if (cmp != null && "desc".equalsIgnoreCase(r.q("OrderDirection"))) cmp = cmp.reversed();
		if (cmp == null) cmp = Comparator.<Job>comparingInt(score::get).reversed().thenComparingInt(j -> j.days);
		List<Job> jobs = new ArrayList<>(score.keySet());
		jobs.sort(cmp);
		Map<String, List<Job>> groups = new LinkedHashMap<>();
		boolean collapse = "true".equalsIgnoreCase(r.q("EnableCompanyJobTitleCollapse"));
		// With collapse, jobs with the same company and title share a group in sorted order;
		// otherwise each job is its own group under its DID.
		for (Job j : jobs) groups.computeIfAbsent(collapse ? groupOf(j) : j.did, k -> new ArrayList<>()).add(j);
		List<String> keys = new ArrayList<>(groups.keySet());
		// Paging counts groups, not jobs: PerPage 10 and PageNumber 3 start at index 20; the long
		// arithmetic and the clamp to keys.size() turn a huge page number into an empty page, and
		// a PageNumber below 1 counts as 1.
		int per = num(r.q("PerPage"), Integer.MAX_VALUE), start = (int) Math.min((long) (Math.max(1, num(r.q("PageNumber"), 1)) - 1) * per, keys.size());
		keys = keys.subList(start, (int) Math.min((long) start + per, keys.size()));
		// TotalCount is the number of groups before paging.
		x.e("TotalCount", groups.size());
		// An empty page is written in the flat form even when collapse was asked for.
		if (collapse && !keys.isEmpty()) {
			x.o("GroupedJobSearchResults").o("SearchResults");
			for (String k : keys) {
				x.o("JobSearchResultsGroup").e("NumberJobsInGroup", groups.get(k).size()).e("GroupingValue", k).o("GroupedSearchResults");
				for (Job j : groups.get(k)) result(x, j, r.base);
				x.c("GroupedSearchResults").c("JobSearchResultsGroup");
			}
			x.c("SearchResults").c("GroupedJobSearchResults");
		} else {
			x.o("Results");
			// Without collapse each group holds one job, so only the first is written.
			for (String k : keys) result(x, groups.get(k).get(0), r.base);
			x.c("Results");
		}
		return xml(x.c("ResponseJobSearch"));
	}

	/**
	 * Per term, an exact DID match scores 10, otherwise each title hit 3 and each company or
	 * description hit 1; e.g. a term twice in the title and once in the description scores 7. In
	 * AND mode one term scoring 0 makes the total 0.
	 */
	static int score(Job j, List<String> terms, boolean or) {
		int total = 0;
		for (String t : terms) {
			int s = j.did.equalsIgnoreCase(t) ? 10 : 3 * count(j.title, t) + count(j.companyName(), t) + count(j.desc, t);
			if (s == 0 && !or) return 0;
			total += s;
		}
		return total;
	}

	static int count(String text, String term) {
		int n = 0;
		// Overlapping hits count, e.g. "aa" in "aaa" twice; term must already be lowercase, as
		// search passes it.
		for (int i = text.toLowerCase().indexOf(term); i >= 0; i = text.toLowerCase().indexOf(term, i + 1)) n++;
		return n;
	}

	static String groupOf(Job j) {
		// The URL-safe alphabet has no '+', which form() would decode to a space, so the value
		// comes back unchanged as GroupingValue.
		return Base64.getUrlEncoder().withoutPadding().encodeToString((j.companyDid() + "|" + j.title).getBytes(UTF_8));
	}

	static double annualPay(Job j) {
		// Takes the first run of digits, commas and dots; "/hr" pay is annualised at 2080 hours,
		// e.g. "$25.50/hr" gives 53040. Text with no such run gives 0, while a run that is not a
		// number, such as a lone ".", throws NumberFormatException.
		Matcher m = Pattern.compile("([\\d,.]+)").matcher(j.pay);
		double v = m.find() ? Double.parseDouble(m.group(1).replace(",", "")) : 0;
		return j.pay.contains("/hr") ? v * 2080 : v;
	}

	static double miles(double lat, double lon, Job j) {
		// A job with NaN latitude is treated as infinitely far, so distance sorting puts it last.
		if (Double.isNaN(j.lat)) return Double.MAX_VALUE;
		double dLat = Math.toRadians(j.lat - lat), dLon = Math.toRadians(j.lon - lon);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(j.lat)) * Math.pow(Math.sin(dLon / 2), 2);
		// Haversine distance in miles on a sphere of radius 3958.8 miles.
		return 3958.8 * 2 * Math.asin(Math.sqrt(a));
	}

	static void result(X x, Job j, String base) {
		x.o("JobSearchResult").e("Company", j.companyName()).e("CompanyDID", j.companyDid()).e("DID", j.did)
				.e("EmploymentType", DATA.empTypes.get(j.type)).e("Location", j.location()).o("ApplyRequirements");
		for (String s : j.requirements()) x.e("ApplyRequirement", s);
		x.c("ApplyRequirements").e("Pay", j.pay).e("PostedDate", j.posted()).e("JobTitle", j.title)
				.e("JobDetailsURL", base + "/v2/job?DID=" + j.did).e("DescriptionTeaser", j.teaser()).c("JobSearchResult");
	}

	static Out job(Req r) {
		// A missing DID becomes "null", which is simply not found.
		Job j = DATA.jobs.get(String.valueOf(r.q("DID")));
		if (j == null) return xml(new X().o("ResponseJob").o("Errors").e("Error", "Job not found").c("Errors").c("ResponseJob"));
		// ExternalApplication is true whenever the job has an apply URL; such jobs get no blank
		// application and apply refuses them.
		X x = new X().o("ResponseJob").o("Job").e("DID", j.did).e("DisplayJobID", j.did).e("JobTitle", j.title).e("Company", j.companyName())
				.e("CompanyDID", j.companyDid()).e("ApplyURL", j.apply).e("ExternalApplication", j.apply != null).e("HasQuestionnaire", j.screener())
				.e("CategoriesCodes", String.join(",", j.cats)).e("EmploymentTypeCode", j.type).e("Pay", j.pay)
				.e("LocationCity", j.city).e("LocationMetroCity", j.city).e("LocationState", j.state).e("LocationCountry", j.country)
				.e("LocationLatitude", Double.isNaN(j.lat) ? null : j.lat).e("LocationLongitude", Double.isNaN(j.lon) ? null : j.lon)
				.e("BeginDate", j.posted()).e("JobDescription", j.desc).e("JobRequirements", j.reqs).e("JobTrackingURL", r.base + "/track/" + j.did);
		// Each attribute of the job's details element becomes an extra element of the same name
		// and value.
		if (j.details != null) for (int i = 0; i < j.details.getAttributes().getLength(); i++)
			x.e(j.details.getAttributes().item(i).getNodeName(), j.details.getAttributes().item(i).getNodeValue());
		return xml(x.c("Job").c("ResponseJob"));
	}

	static Out categories() {
		X x = new X().o("ResponseCategories").o("Categories");
		for (Element c : DATA.categories) {
			x.o("Category").e("Code", c.getAttribute("code"));
			for (Element n : Data.kids(c, "Name")) x.e("Name", n.getTextContent(), "language", n.getAttribute("language"));
			x.c("Category");
		}
		return xml(x.c("Categories").c("ResponseCategories"));
	}

	static Out report(Req r) {
		Job j = DATA.jobs.get(String.valueOf(r.q("JobDID")));
		// Applications made since start are added to the report's fixed total; a job without a
		// report still counts them.
		int apps = (int) APPLICATIONS.stream().filter(a -> a.did.equals(r.q("JobDID"))).count();
		X x = new X().o("ResponseJobReport").e("JobDID", r.q("JobDID"));
		x.e("TotalApps", apps + (j == null || j.report == null ? 0 : Integer.parseInt(j.report.getAttribute("total")))).o("Buckets");
		// Buckets come only from the report data, so applications made here never change them.
		for (Element b : j == null ? List.<Element>of() : Data.kids(j.report, "Bucket")) {
			x.o("Bucket", "Type", b.getAttribute("Type"));
			for (Element i : Data.kids(b, "Item")) x.o("Item").e("Key", i.getAttribute("Key")).e("Count", i.getAttribute("Count")).c("Item");
			x.c("Bucket");
		}
		return xml(x.c("Buckets").c("ResponseJobReport"));
	}

	static Out forJob(Req r) {
		Job job = DATA.jobs.get(String.valueOf(r.q("JobDID")));
		boolean bulk = "CanBulkApply".equalsIgnoreCase(r.q("ApplyRequirements"));
		Map<Job, Integer> score = new LinkedHashMap<>();
		if (job != null) for (Job j : DATA.jobs.values()) {
			// Each shared category is worth 2 and the same company 1, compared with == on the
			// company values; e.g. two shared categories at the same company score 5.
			int s = (int) j.cats.stream().filter(job.cats::contains).count() * 2 + (j.company == job.company ? 1 : 0);
			// The job itself, other countries and zero scores are left out; with
			// ApplyRequirements=CanBulkApply only jobs whose req holds canbulkapply remain.
			if (j != job && s > 0 && j.country.equals(job.country) && (!bulk || j.req.contains("canbulkapply"))) score.put(j, s);
		}
		List<Job> jobs = new ArrayList<>(score.keySet());
		// Ties go to the nearer job; an unknown JobDID leaves the map empty, so the comparator
		// never reads the null job.
		jobs.sort(Comparator.<Job>comparingInt(score::get).reversed().thenComparingDouble(j -> miles(job.lat, job.lon, j)));
		return recommendations("ResponseRecommendJob", jobs);
	}

	static Out forUser(Req r) {
		User u = USERS.get(String.valueOf(r.q("ExternalID")));
		Map<Job, Integer> score = new LinkedHashMap<>();
		if (u != null) {
			// mine is the user's saved jobs plus the jobs applied to; cats are the categories of
			// those still present in DATA.
			Set<String> mine = new LinkedHashSet<>(SAVED.getOrDefault(u.id, Map.of()).keySet()), cats = new LinkedHashSet<>();
			for (Application a : APPLICATIONS) if (u.id.equals(a.user)) mine.add(a.did);
			for (String did : mine) if (DATA.jobs.containsKey(did)) cats.addAll(DATA.jobs.get(did).cats);
			for (Job j : DATA.jobs.values()) {
				// Without history, the same state scores 2 and the same country 1; with history,
				// the score is the number of shared categories. Only jobs in the user's country
				// not already saved or applied for remain.
				int s = mine.isEmpty() ? (j.state != null && j.state.equalsIgnoreCase(u.state) ? 2 : j.country.equalsIgnoreCase(u.country) ? 1 : 0)
						: (int) j.cats.stream().filter(cats::contains).count();
				if (s > 0 && !mine.contains(j.did) && j.country.equalsIgnoreCase(u.country)) score.put(j, s);
			}
		}
		List<Job> jobs = new ArrayList<>(score.keySet());
		jobs.sort(Comparator.<Job>comparingInt(score::get).reversed().thenComparingInt(j -> j.days));
		return recommendations("ResponseRecommendUser", jobs);
	}

	static Out recommendations(String root, List<Job> jobs) {
		X x = new X().o(root).o("RecommendJobResults");
		// At most 10 results, in the order given.
		for (Job j : jobs.subList(0, Math.min(10, jobs.size())))
			x.o("RecommendJobResult").o("Company").e("CompanyName", j.companyName()).c("Company").e("JobDID", j.did).e("Title", j.title)
					.o("Location").e("City", j.city).e("State", j.state).c("Location").e("Pay", j.pay).e("PostingDate", j.posted())
					.e("CanBeQuickApplied", j.req.contains("canbequickapplied")).c("RecommendJobResult");
		return xml(x.c("RecommendJobResults").c(root));
	}

	static Out company(Req r) {
		// An unknown CompanyDID gives an empty Results element.
		Element c = DATA.companies.get(String.valueOf(r.q("CompanyDID")));
		X x = new X().o("Results");
		if (c != null) {
			x.o("CompanyProfileDetail").e("CompanyName", c.getAttribute("name")).e("DID", c.getAttribute("DID"));
			for (Element e : Data.kids(c, null)) x.e(e.getNodeName(), e.getTextContent());
			x.c("CompanyProfileDetail");
		}
		return xml(x.c("Results"));
	}

	// ---- applications

	static Out blank(Req r) {
		Job j = DATA.jobs.get(String.valueOf(r.q("JobDID")));
		X x = new X().o("ResponseBlankApplication");
		// Only jobs with a question form and no external apply URL can be applied to here; the
		// others get the same refusal apply gives.
		if (j == null || j.form == null || j.apply != null)
			return xml(x.o("Errors").e("Error", j == null ? "Job not found" : NO_ONLINE).c("Errors").c("ResponseBlankApplication"));
		x.o("BlankApplication").e("ApplicationSubmitServiceURL", r.base + "/cbapi/application").e("JobDID", j.did).e("JobTitle", j.title)
				.e("TotalQuestions", j.form.size()).o("Questions");
		for (Question q : j.form) {
			x.o("Question").e("QuestionID", q.id).e("QuestionType", q.type).e("IsRequired", q.req).e("QuestionText", q.text)
					.e("ExpectedResponseFormat", q.format).o("Answers");
			// Answers follow the order of the question's answer map, each repeating its question
			// id.
			q.answers.forEach((id, text) -> x.o("Answer").e("QuestionID", q.id).e("AnswerID", id).e("AnswerText", text).c("Answer"));
			x.c("Answers").c("Question");
		}
		return xml(x.c("Questions").c("BlankApplication").c("ResponseBlankApplication"));
	}

	static Out apply(Req r) {
		Element root = xml(r.body);
		List<String> errors = new ArrayList<>();
		Application a = new Application();
		Map<String, String> f = new TreeMap<>();
		// Its direct children become flat trimmed fields, later duplicates winning.
		if (root == null || !root.getNodeName().equals("ApplicationObject")) errors.add("The request is not an ApplicationObject");
		else for (Element e : Data.kids(root, null)) f.put(e.getNodeName(), e.getTextContent().trim());
		Element resume = root == null || Data.kids(root, "Resume").isEmpty() ? null : Data.kids(root, "Resume").get(0);
		// Responses map QuestionID to ResponseText; a repeated QuestionID keeps the last answer.
		for (Element e : root == null || Data.kids(root, "Responses").isEmpty() ? List.<Element>of() : Data.kids(Data.kids(root, "Responses").get(0), "Response"))
			a.responses.put(Data.text(e, "QuestionID"), Data.text(e, "ResponseText"));
		a.did = f.get("JobDID");
		// A blank ExternalUserID means an anonymous application.
		a.user = blank(f.get("ExternalUserID")) ? null : f.get("ExternalUserID");
		a.sid = f.get("SID");
		a.ipath = f.get("IPathID");
		Job j = DATA.jobs.get(String.valueOf(a.did));
		User u = a.user == null ? null : USERS.get(a.user);
		// An IPathID ending in BA, case ignored, marks a bulk application.
		boolean bulk = a.ipath != null && a.ipath.toUpperCase().endsWith("BA");
		// Only the first job problem is reported; a null root already has its own error and passes
		// none of these tests.
		if (root != null && j == null) errors.add("Job not found");
		else if (j != null && (j.form == null || j.apply != null)) errors.add(NO_ONLINE);
		else if (j != null && bulk && !j.req.contains("canbulkapply")) errors.add("This job cannot be applied to in bulk");
		if (a.user != null && u == null) errors.add("User not found");
		// A stored resume must belong to the applicant, so an anonymous applicant can never use
		// one.
		if (resume != null && Data.text(resume, "ExternalResumeID") != null) {
			Resume res = RESUMES.get(Data.text(resume, "ExternalResumeID").trim());
			if (res == null || !res.user.equals(a.user)) errors.add("Resume not found");
			else a.resume = res.id;
		} else if (resume != null && !blank(Data.text(resume, "ResumeData"))) {
			// The MIME decoder ignores line breaks and any other characters outside the Base64
			// alphabet.
			a.resumeFile = Base64.getMimeDecoder().decode(Data.text(resume, "ResumeData").trim());
			a.resume = Data.text(resume, "ResumeFileName");
		}
		// Errors so far are fatal and reported as Error; answer problems found next only make the
		// status Incomplete. j is non-null here, as each path that leaves it null added an error.
		boolean fatal = !errors.isEmpty();
		if (!fatal) for (Question q : j.form) {
			String v = a.responses.get(q.id);
			// Bulk applications check only ApplicantName, ApplicantEmail and Resume; a signed-in
			// user skips Basic questions except Resume.
			if (bulk && !q.id.matches("ApplicantName|ApplicantEmail|Resume") || u != null && q.type.equals("Basic") && !q.id.equals("Resume")) continue;
			// Resume is answered by either an attached resume or response text; AnswerID answers
			// must be one of the question's answer ids, Numerical ones look like -12 or 3.5.
			if (q.req && (q.id.equals("Resume") ? a.resume == null && blank(v) : blank(v))) errors.add("An answer is required: " + q.text);
			else if (!blank(v) && (q.format.equals("AnswerID") && !q.answers.containsKey(v) || q.format.equals("Numerical") && !v.matches("-?\\d+(\\.\\d+)?")))
				errors.add("Invalid answer to: " + q.text);
		}
		// The Test suffix is added to every status, including errors.
		String test = "true".equalsIgnoreCase(f.get("Test")) ? " (Test)" : "";
		X x = new X().o("Response");
		if (!errors.isEmpty()) {
			x.e("Status", (fatal ? "Error" : "Incomplete") + test).o("Errors");
			for (String e : errors) x.e("Error", e);
			return xml(x.c("Errors").c("Response"));
		}
		// An earlier application to the same job by the same user, or anonymously with the same
		// SID, is answered again with no new mail or cover letter; an anonymous one without SID
		// never matches.
		Application done = null;
		for (Application o : APPLICATIONS)
			if (o.did.equals(a.did) && (a.user != null ? a.user.equals(o.user) : o.user == null && String.valueOf(a.sid).equals(o.sid))) done = o;
		if (done == null) {
			a.id = id("AP");
			APPLICATIONS.add(done = a);
			// root is non-null here, as a null root is a fatal error; a cover letter is kept only
			// for signed-in users, titled "Cover Letter" when no title is given.
			Element cl = Data.kids(root, "CoverLetter").isEmpty() ? null : Data.kids(root, "CoverLetter").get(0);
			if (u != null && cl != null && !blank(Data.text(cl, "CoverLetterText"))) {
				CoverLetter c = new CoverLetter();
				c.id = id("CL");
				c.user = u.id;
				c.name = blank(Data.text(cl, "CoverLetterTitle")) ? "Cover Letter" : Data.text(cl, "CoverLetterTitle");
				c.text = Data.text(cl, "CoverLetterText");
				COVER_LETTERS.add(c);
			}
			// The confirmation goes to the account email, or for anonymous applicants to their
			// ApplicantEmail answer; with neither, no mail is recorded.
			String to = u != null ? u.email : a.responses.get("ApplicantEmail");
			if (!blank(to)) MAILS.add(new String[] { to, "Application received", "We received your application for " + j.title + " at " + j.companyName() + "." });
		}
		return xml(x.e("Status", "Complete" + test).e("ApplicationID", done.id).c("Response"));
	}

	// ---- account

	static Out checkUser(Req r) {
		User u = byEmail(r.f("Email"));
		String pw = r.f("Password");
		// The temporary password also signs in and sets ResponseTempPassword true; a Facebook
		// user's null password matches nothing, so only a temp password works for it.
		boolean temp = u != null && pw != null && pw.equals(u.temp), ok = u != null && (temp || pw != null && pw.equals(u.password));
		X x = new X().o("ResponseUserCheck").e("UserCheckStatus", u == null ? "EmailDoesNotExist" : ok ? "EmailExistsPasswordsMatch" : "EmailExistsPasswordsDoNotMatch");
		return xml(x.e("ResponseExternalID", ok ? u.id : null).e("ResponseTempPassword", temp).c("ResponseUserCheck"));
	}

	static Out facebook(Req r) {
		String token = r.f("AccessToken");
		User u = null;
		// The token alone identifies the user, and the last user holding it wins.
		for (User o : USERS.values()) if (token != null && token.equals(o.facebookToken)) u = o;
		if (u == null && token != null) {
			u = (User) createUser(new TreeMap<>(Map.of("Email", "fb." + (ids + 1) + "@facebook.example", "Password", "facebook-" + token.hashCode(), "FirstName", "Facebook", "LastName", "User")));
			// The generated password is dropped, so only the token or a temporary password reaches
			// this account.
			u.password = null;
			u.facebookToken = token;
		}
		X x = new X().o("ResponseSocialAuthLogin").e("Status", u == null ? "Failure" : "Success");
		return xml(x.e("ExternalUserID", u == null ? null : u.id).c("ResponseSocialAuthLogin"));
	}

	static Out retrieveUser(Req r) {
		User u = USERS.get(String.valueOf(r.f("ExternalID")));
		String pw = r.f("Password");
		X x = new X().o("ResponseUserInfo");
		// Facebook users are returned with no password check; others need their password or the
		// temporary one.
		if (u == null || u.facebookToken == null && (pw == null || !pw.equals(u.password) && !pw.equals(u.temp)))
			return xml(x.o("Errors").e("Error", "Invalid ExternalID or password").c("Errors").c("ResponseUserInfo"));
		x.o("UserInfo").e("Email", u.email).e("FirstName", u.first).e("LastName", u.last).e("City", u.city).e("State", u.state);
		return xml(x.e("PostalCode", u.zip).e("CountryCode", u.country).c("UserInfo").c("ResponseUserInfo"));
	}

	/** Returns the new User or the error text. */
	static Object createUser(Map<String, String> f) {
		String email = f.get("Email"), pw = f.get("Password"), zip = f.get("PostalCode");
		// CountryCode defaults to US and is uppercased; checks run in order and the first failure
		// is the answer, e.g. an existing email gives "User already exists" even with a bad postal
		// code.
		String country = blank(f.get("CountryCode")) ? "US" : f.get("CountryCode").toUpperCase();
		if (blank(email) || blank(f.get("FirstName")) || blank(f.get("LastName")))
			return "Registration incomplete: Email, FirstName and LastName are required";
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "Registration incomplete: Email is not a valid address";
		if (blank(pw) || pw.length() < 6 || pw.length() > 30) return "Password must be 6 to 30 characters long";
		if (byEmail(email) != null) return "User already exists";
		// Postal codes are checked only for US and DE, as five digits with an optional dash and
		// four digits: 12345-6789 passes, 1234 fails.
		if (!blank(zip) && country.matches("US|DE") && !zip.matches("\\d{5}(-\\d{4})?")) return "Invalid postal code";
		User u = new User();
		// The first user made after start, with no other id taken, is XU1001.
		u.id = id("XU");
		u.email = email;
		u.password = pw;
		u.first = f.get("FirstName");
		u.last = f.get("LastName");
		u.city = f.get("City");
		u.state = f.get("State");
		u.zip = zip;
		u.country = country;
		USERS.put(u.id, u);
		return u;
	}

	static Out temporaryPassword(Req r) {
		User u = byEmail(r.f("Email"));
		X x = new X().o("ResponseTemporaryPasswordEmail").o("Errors");
		// An unknown email gets an Error; success answers with an empty Errors element.
		if (u == null) x.e("Error", "No account uses this email address");
		else {
			Random rnd = new Random();
			StringBuilder t = new StringBuilder();
			while (t.length() < 8) t.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(rnd.nextInt(31)));
			u.temp = t.toString();
			MAILS.add(new String[] { u.email, "Your temporary password", "Your temporary password is: " + u.temp });
		}
		return xml(x.c("Errors").c("ResponseTemporaryPasswordEmail"));
	}

	static Out changePassword(Req r) {
		User u = USERS.get(String.valueOf(r.f("ExternalID")));
		String old = r.f("OldPassword"), pw = r.f("NewPassword");
		// Either the current or the temporary password counts as the old one; success sets the new
		// password and clears the temp.
		String status = u == null ? "User not found"
				: old == null || !old.equals(u.password) && !old.equals(u.temp) ? "Old password is wrong"
				: pw == null || pw.length() < 6 || pw.length() > 30 ? "New password must be 6 to 30 characters long" : null;
		if (status == null) {
			u.password = pw;
			u.temp = null;
			status = "Success" + ("true".equalsIgnoreCase(r.f("Test")) ? " (Test)" : "");
		}
		return xml(new X().o("ResponseUserChangePW").e("Status", status).c("ResponseUserChangePW"));
	}

	static User byEmail(String email) {
		// Case is ignored; a null email becomes "null", which no stored address can equal, since
		// createUser requires an @.
		for (User u : USERS.values()) if (u.email.equalsIgnoreCase(String.valueOf(email))) return u;
		return null;
	}

	// ---- saved jobs, resumes, cover letters

	static Out savedJobs(Req r) {
		User u = USERS.get(String.valueOf(r.q("ExternalUserID")));
		X x = new X().o("ResponseListSavedJobs").o("Errors").e("Error", u == null ? "User not found" : null).c("Errors").o("SavedJobs");
		Map<String, Date[]> rows = new LinkedHashMap<>();
		if (u != null) {
			SAVED.getOrDefault(u.id, Map.of()).forEach((did, d) -> rows.put(did, new Date[] { d, null }));
			// Applied jobs appear even if never saved, with the application date as both dates; a
			// saved job that was applied to keeps its save date first.
			for (Application a : APPLICATIONS) if (u.id.equals(a.user)) rows.computeIfAbsent(a.did, k -> new Date[] { a.date, null })[1] = a.date;
		}
		// Every DID here is in DATA, since saveJobs only saves known DIDs and apply only records
		// known jobs.
		rows.forEach((did, d) -> x.o("SavedJob").e("JobDID", did).e("JobTitle", DATA.jobs.get(did).title).e("CreatedDate", d[0]).e("AppliedDate", d[1]).c("SavedJob"));
		return xml(x.c("SavedJobs").c("ResponseListSavedJobs"));
	}

	static Out saveJobs(Req r, boolean create) {
		User u = USERS.get(String.valueOf(r.f("ExternalUserID")));
		String root = create ? "ResponseCreateSavedJob" : "ResponseDeleteSavedJob";
		if (u == null) return xml(new X().o(root).e("Status", "User not found").c(root));
		Map<String, Date> saved = SAVED.computeIfAbsent(u.id, k -> new LinkedHashMap<>());
		// JobDID may be a comma list; create skips unknown DIDs and keeps the first save date,
		// delete ignores DIDs not saved, and both answer Success.
		for (String did : csv(r.f("JobDID"), ",")) {
			if (!create) saved.remove(did);
			else if (DATA.jobs.containsKey(did)) saved.putIfAbsent(did, new Date());
		}
		return xml(new X().o(root).e("Status", "Success").c(root));
	}

	static Out resume(Req r, String op) {
		// The user id comes from the query for ownall, retrieve and upload and from the body for
		// create and delete; the resume id from the query for retrieve and upload and from the
		// body otherwise.
		String user = op.equals("ownall") || op.equals("retrieve") || op.equals("upload") ? r.q("ExternalUserID") : r.f("ExternalUserID");
		Resume res = RESUMES.get(String.valueOf(op.equals("retrieve") || op.equals("upload") ? r.q("ExternalID") : r.f("ExternalID")));
		// A resume owned by another user counts as not found.
		if (res != null && !res.user.equals(user)) res = null;
		X x = new X();
		switch (op) {
		case "ownall":
			x.o("ResponseOwnResumes").o("Resumes");
			for (Resume o : RESUMES.values()) if (o.user.equals(user)) x.o("Resume").e("ExternalID", o.id).e("Title", o.title).c("Resume");
			return xml(x.c("Resumes").c("ResponseOwnResumes"));
		case "retrieve":
			x.o("ResponseRetrieve");
			if (res == null) x.o("Errors").e("Error", "Resume not found").c("Errors");
			else x.o("Resume").e("ExternalID", res.id).e("Title", res.title).e("ResumeText", res.text).e("Visibility", res.visibility).c("Resume");
			return xml(x.c("ResponseRetrieve"));
		case "create":
			// A user may hold five resumes; the sixth create is refused.
			long own = RESUMES.values().stream().filter(o -> o.user.equals(user)).count();
			String error = !USERS.containsKey(String.valueOf(user)) ? "User not found" : blank(r.f("Title")) ? "Title is required"
					: own >= 5 ? "You have exceeded the maximum number of resumes" : null;
			if (error != null) return xml(x.o("Errors").e("Error", error).c("Errors"));
			res = new Resume();
			res.id = id("XR");
			res.user = user;
			res.title = r.f("Title");
			res.visibility = r.f("Visibility");
			res.text = r.f("ResumeText");
			RESUMES.put(res.id, res);
			return xml(x.o("ResponseResumeCreate").e("ResponseExternalID", res.id).c("ResponseResumeCreate"));
		case "upload":
			String name = String.valueOf(r.q("FileName"));
			// The raw request body is the file; FileName must end in one of the five extensions.
			error = res == null ? "Resume not found" : !name.toLowerCase().matches(".*\\.(docx|doc|rtf|txt|pdf)") ? "Unsupported file type"
					: r.body.length == 0 || r.body.length > 512000 ? "The file must hold 1 to 512000 bytes" : null;
			x.o("ResponseResumeUpload").e("Status", error == null ? "Success" : "Failure");
			if (error != null) return xml(x.o("Errors").e("Error", error).c("Errors").c("ResponseResumeUpload"));
			res.file = r.body;
			res.fileName = name;
			// A .txt file is read as UTF-8; otherwise the text is every run of four or more
			// printable ASCII characters, joined by spaces, e.g. bytes "ab", NUL, "Hello World",
			// SOH, "xyz" give "Hello World". ISO-8859-1 turns each byte into one char.
			res.text = name.toLowerCase().endsWith(".txt") ? new String(r.body, UTF_8)
					: String.join(" ", Pattern.compile("[\\x20-\\x7E]{4,}").matcher(new String(r.body, ISO_8859_1)).results().map(m -> m.group()).toList());
			return xml(x.c("ResponseResumeUpload"));
		default:
			// Reached for delete; an unknown or foreign resume is left alone.
			if (res != null) RESUMES.remove(res.id);
			return xml(x.o("ResponseResumeDelete").e("Status", res == null ? "Resume not found" : "Success").c("ResponseResumeDelete"));
		}
	}

	static Out coverLetters(Req r) {
		X x = new X().o("ResponseListCoverLetters").o("CoverLetters");
		// A missing ExternalUserID lists nothing.
		for (CoverLetter c : COVER_LETTERS) if (c.user.equals(r.q("ExternalUserID")))
			x.o("CoverLetter").e("CoverLetterDID", c.id).e("CoverLetterName", c.name).e("CoverLetterText", c.text).e("CreatedDate", c.created).c("CoverLetter");
		return xml(x.c("CoverLetters").c("ResponseListCoverLetters"));
	}

	// ---- sharing, stats, push

	static Out share(Req r) {
		// A missing Recipient becomes "null", which fails the address check below.
		String to = String.valueOf(r.q("Recipient"));
		StringBuilder text = new StringBuilder();
		// Unknown DIDs are skipped; each known job adds one line with a link built from the
		// request's base URL.
		for (String did : csv(r.q("DIDs"), ",")) {
			Job j = DATA.jobs.get(did);
			if (j != null) text.append(j.title).append(" - ").append(j.companyName()).append(" - ").append(r.base).append("/v2/job?DID=").append(j.did).append('\n');
		}
		if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || text.length() == 0) return new Out(400, "text/plain", "Recipient and known DIDs are required");
		boolean one = "JobToFriend".equalsIgnoreCase(r.q("EmailType"));
		// EmailType JobToFriend makes a shared-job mail from Sender, or "A friend"; any other type
		// gets the saved-jobs subject.
		String subject = one ? (r.q("Sender") == null ? "A friend" : r.q("Sender")) + " shared a job with you" : "Your saved jobs";
		MAILS.add(new String[] { to, subject, (one && r.q("RecipientName") != null ? "Hi " + r.q("RecipientName") + ",\n" : "") + text });
		return new Out(200, "text/plain", "OK");
	}

	static Out jobViews(Req r) {
		Map<String, String> j = json(new String(r.body, UTF_8));
		// Only event_type is required; every flat field of the body is kept.
		if (!j.containsKey("event_type")) return new Out(400, "text/plain", "event_type is required");
		JOB_VIEWS.add(j);
		return new Out(200, "text/plain", "success");
	}

	/**
	 * update merges every JSON field into subscriptions, arrays as comma lists; attach_user needs
	 * a known user id as the last path segment, and detach_user clears the user.
	 */
	static Out push(Req r, String op, String apid, String user) {
		Map<String, String> j = json(new String(r.body, UTF_8));
		// register looks the device up by the body's device_token, the other operations by the
		// apid from the path.
		Device d = DEVICES.get(op.equals("register") ? j.get("device_token") : apid);
		if (op.equals("register")) {
			if (blank(j.get("device_token"))) return new Out(400, "application/json", "{\"error\": \"device_token is required\"}");
			// Registering again updates the same device in place, keeping its user and
			// subscriptions.
			if (d == null) DEVICES.put(j.get("device_token"), d = new Device());
			d.apid = j.get("device_token");
			d.locale = j.get("locale");
			d.os = j.get("os");
			d.site = j.get("additional_info");
		} else if (d == null) return new Out(404, "application/json", "{\"error\": \"unknown device\"}");
		else if (op.equals("update")) d.subscriptions.putAll(j);
		else if (op.equals("detach_user")) d.user = null;
		else if (USERS.containsKey(user)) d.user = user;
		else return new Out(404, "application/json", "{\"error\": \"unknown user\"}");
		// user is written as JSON null when none is attached.
		return new Out(200, "application/json", "{\"device_token\": \"" + d.apid + "\", \"user\": " + (d.user == null ? "null" : "\"" + d.user + "\"") + "}");
	}

	// ---- web pages

	static Out feedback(Req r) {
		String note = "";
		// A GET or empty POST shows the form; a POST without comments shows it again with an error
		// note.
		if (r.body.length > 0) {
			Map<String, String> f = form(new String(r.body, UTF_8));
			if (blank(f.get("txtComments"))) note = "<p class=\"error\">Please enter your comments.</p>";
			else {
				FEEDBACK.add(f);
				return page("Feedback", "<h1>Thank you!</h1><p>Your feedback was sent.</p>");
			}
		}
		// insertValues(s) fills the form from a JSON object string, adding hidden inputs for names
		// the form lacks.
		return page("Feedback", "<script>function insertValues(s){var d=JSON.parse(s),f=document.forms[0];for(var k in d){var e=f.elements[k];"
				+ "if(!e){e=document.createElement('input');e.type='hidden';e.name=k;f.appendChild(e);}e.value=d[k];}}</script>"
				+ "<h1>Send us feedback</h1>" + note + "<form method=\"post\"><p>Email<br><input type=\"email\" name=\"txtEmail\"></p>"
				+ "<p>Comments<br><textarea name=\"txtComments\" rows=\"6\"></textarea></p><input type=\"submit\" value=\"Send\"></form>");
	}

	static Out registerPage(Req r) {
		String note = "";
		if (r.body.length > 0) {
			Map<String, String> f = form(new String(r.body, UTF_8));
			// Country is forced to DE, so a postal code must pass the five-digit rule, and
			// createUser's English error text is shown on the German page.
			f.put("CountryCode", "DE");
			Object u = createUser(f);
			if (u instanceof User) return page("Registrierung", "<h1>Willkommen, " + X.esc(((User) u).first) + "!</h1><p>Ihr Konto wurde angelegt. Bitte melden Sie sich an.</p>");
			note = "<p class=\"error\">" + X.esc((String) u) + "</p>";
		}
		StringBuilder b = new StringBuilder("<h1>Registrieren</h1>" + note + "<form method=\"post\">");
		String[][] fields = { { "FirstName", "Vorname", "text" }, { "LastName", "Nachname", "text" }, { "Email", "E-Mail", "email" },
				{ "Password", "Passwort", "password" }, { "PostalCode", "PLZ", "text" }, { "City", "Ort", "text" } };
		for (String[] f : fields) b.append("<p>").append(f[1]).append("<br><input type=\"").append(f[2]).append("\" name=\"").append(f[0]).append("\"></p>");
		return page("Registrierung", b.append("<input type=\"submit\" value=\"Konto anlegen\"></form>").toString());
	}

	static Out page(String title, String body) {
		return new Out(200, "text/html", "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
				+ "</title></head><body>" + body + "</body></html>");
	}

	// ---- helpers

	static Out xml(X x) { return new Out(200, "text/xml", x.toString()); }

	/**
	 * One counter serves every prefix, so numbers never repeat across kinds: XU1001 may be
	 * followed by XR1002.
	 */
	static String id(String prefix) { return prefix + ++ids; }

	static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

	static String lower(String s) { return s == null ? null : s.toLowerCase(); }

	/**
	 * Any failure, a null s included, gives the default: num(" 12 ", 0) is 12 and num("12.5", 0)
	 * is 0.
	 */
	static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Null gives an empty list; blank parts are dropped and the rest trimmed, e.g. " a,,b " with
	 * "," gives a and b.
	 */
	static List<String> csv(String s, String sep) {
		List<String> l = new ArrayList<>();
		if (s != null) for (String p : s.split(sep)) if (!p.isBlank()) l.add(p.trim());
		return l;
	}

	/**
	 * Pairs without a key or value are dropped, e.g. "a=1&b=&=2" keeps only a=1; keys ignore case,
	 * the last duplicate wins, and a malformed % escape throws IllegalArgumentException.
	 */
	static Map<String, String> form(String s) {
		Map<String, String> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if (s != null) for (String p : s.split("&")) {
			int i = p.indexOf('=');
			if (i > 0 && i < p.length() - 1) m.put(URLDecoder.decode(p.substring(0, i), UTF_8), URLDecoder.decode(p.substring(i + 1), UTF_8));
		}
		return m;
	}

	static Map<String, String> json(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		// Finds flat "key": "text" and "key": [ ... ] pairs anywhere in the text; other values
		// such as numbers or true are skipped, and arrays become comma lists with quotes and
		// whitespace removed, e.g. ["a", "b"] gives a,b.
		Matcher k = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|\\[([^\\]]*)\\])").matcher(s);
		while (k.find()) m.put(k.group(1), k.group(2) != null ? k.group(2) : k.group(3).replaceAll("[\"\\s]", ""));
		return m;
	}

	static Element xml(byte[] body) {
		try {
			// An empty or malformed body gives null, which callers treat as having no fields.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}
}
