// Stand-in for the remote API that can't be had: a small HTTP server on 127.0.0.1 that answers the app's requests
// (routed on the path only, for every host) from the data in stubs/server/data. Accounts and entries: AccountApi.
package org.velvolor.sportapp.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ApiServer {
    static final String[] DISCIPLINES = {"JUMPING", "DRESSAGE", "DRIVING", "ENDURANCE", "VAULTING", "REINING",
            "EVENTING", "PARA_DRIVING", "PARA_DRESSAGE"};

    private final File dir;
    private final PublicData data;
    private final AccountApi accounts;
    private final HttpServer server;
    private final ExecutorService executor;

    public ApiServer(int port) {
        try {
            dir = new File(System.getProperty("sportapp.data", "stubs/server/data"));
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(dir, "public.json").toPath()), StandardCharsets.UTF_8));
            data = new PublicData(json);
            accounts = new AccountApi(json);
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                exchange(exchange);
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        System.out.println(new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    private void exchange(HttpExchange exchange) {
        Reply reply;
        try {
            byte[] in = exchange.getRequestBody().readAllBytes();
            String text = new String(in, StandardCharsets.UTF_8).trim();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty())
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : query.get("token");
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            JSONObject body = null;
            try {
                body = text.isEmpty() ? null : new JSONObject(text);
            } catch (JSONException e) {
                text = null;
            }
            reply = text == null ? Reply.status(400, "BAD_REQUEST") : accounts.handle(exchange.getRequestMethod(), path, query, body, token);
            if (reply == null)
                reply = answer(path, query, body, exchange.getRequestHeaders().getFirst("Host"));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, "SERVER_ERROR");
        }
        try {
            byte[] out = reply.body instanceof byte[] ? (byte[]) reply.body
                    : reply.body == null ? new byte[0] : reply.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private Reply answer(String path, Map<String, String> query, JSONObject body, String host) throws Exception {
        String[] p = path.split("/");
        LocalDate today = LocalDate.now();
        switch (path) {
            case "countries.json": return countries();
            case "tv_news": return news(host != null ? host : baseUrl().substring(7));
            case "rankings": return rankings();
            case "calendar": return calendar();
            case "results/shows": return resultsShows(query, today);
            case "athlete/top": return top(data.json.getJSONArray("athletes"), true);
            case "horse/top": return top(data.json.getJSONArray("horses"), false);
            case "athlete/search": return search(data.json.getJSONArray("athletes"), body, query, true);
            case "horse/search": return search(data.json.getJSONArray("horses"), body, query, false);
            case "Calendar/EventDetail.aspx": return draftSchedule(query);
        }
        int uid = p[p.length - 1].matches("\\d{1,9}") ? Integer.parseInt(p[p.length - 1]) : -1;
        if (path.equals("athlete/" + uid) && data.athlete(uid) != null)
            return athleteProfile(data.athlete(uid));
        if (path.equals("horse/" + uid) && data.horse(uid) != null)
            return horseProfile(data.horse(uid), today);
        if (path.equals("results/competition/" + uid) && data.competition(uid) != null)
            return competitionResults(data.competition(uid));
        if (path.matches("img/[\\w-]+\\.png") && new File(dir, path).isFile())
            return new Reply(200, Files.readAllBytes(new File(dir, path).toPath()), "image/png");
        if (path.matches("flags/[A-Z]{3}\\.png"))
            return flag(path.substring(6, 9));
        return Reply.status(404, "NOT_FOUND");
    }

    /** [{"nocCode","name"}] sorted by name. */
    private Reply countries() throws JSONException {
        return new Reply(200, new JSONArray(sorted(data.json.getJSONArray("countries"), "name", false)));
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> sorted(JSONArray array, final String key, final boolean descending) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getJSONObject(i));
        Collections.sort(list, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int c = ((Comparable<Object>) a.opt(key)).compareTo(b.opt(key));
                return descending ? -c : c;
            }
        });
        return list;
    }

    /** RSS 2.0, newest first; thumbnails on the base the request came in on. */
    private Reply news(String host) throws Exception {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>News</title><link>https://inside.equestrian.example/</link><description>News</description>");
        for (JSONObject item : sorted(data.json.getJSONArray("news"), "date", true)) {
            File image = new File(dir, "img/" + item.getString("image"));
            rss.append("\n<item><title>").append(xml(item.getString("title"))).append("</title><description>")
                    .append(xml(item.getString("body"))).append("</description><pubDate>")
                    .append(DateTimeFormatter.RFC_1123_DATE_TIME.format(LocalDate.parse(item.getString("date")).atStartOfDay(ZoneOffset.UTC)))
                    .append("</pubDate><enclosure url=\"http://").append(xml(host)).append("/img/").append(item.getString("image"))
                    .append("\" length=\"").append(image.length()).append("\" type=\"image/png\"/></item>");
        }
        return new Reply(200, rss.append("\n</channel></rss>\n").toString(), "application/rss+xml; charset=utf-8");
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Rankings with each rank's person. */
    private Reply rankings() throws JSONException {
        JSONArray list = data.json.getJSONArray("rankings"), out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject ranking = list.getJSONObject(i);
            JSONArray ranks = ranking.getJSONArray("ranks"), outRanks = new JSONArray();
            for (int r = 0; r < ranks.length(); r++) {
                JSONObject rank = ranks.getJSONObject(r);
                outRanks.put(new JSONObject().put("position", rank.getInt("position")).put("totalPoints", rank.getInt("totalPoints"))
                        .put("person", PublicData.athleteJson(data.athlete(rank.getInt("personUid")))));
            }
            out.put(new JSONObject(ranking.toString()).put("ranks", outRanks));
        }
        return new Reply(200, out);
    }

    /** Every show, by start date. */
    private Reply calendar() throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = data.showsByDate.size() - 1; i >= 0; i--)
            out.put(PublicData.fullShowJson(data.showsByDate.get(i)));
        return new Reply(200, out);
    }

    /** Shows of the year already begun, most recent first, filtered by venue text, NOC and discipline mask, paged. */
    private Reply resultsShows(Map<String, String> query, LocalDate today) throws JSONException {
        int year = intParam(query, "year", today.getYear()), limit = intParam(query, "limit", 50),
                offset = intParam(query, "offset", 0), mask = intParam(query, "disciplines", 0);
        String search = query.get("search"), noc = query.get("noc");
        JSONArray out = new JSONArray();
        int skipped = 0;
        for (JSONObject show : data.showsByDate) {
            if (out.length() == limit)
                break;
            if (!show.getString("startDate").startsWith(year + "-") || show.getString("startDate").compareTo(today.toString()) > 0
                    || search != null && !search.trim().isEmpty() && !show.getJSONObject("venue").getString("name").toLowerCase().contains(search.trim().toLowerCase())
                    || noc != null && !noc.isEmpty() && !noc.equalsIgnoreCase(show.getString("NF"))
                    || mask != 0 && (disciplines(show) & mask) == 0)
                continue;
            if (skipped++ >= offset)
                out.put(PublicData.fullShowJson(show));
        }
        return new Reply(200, out);
    }

    private static int intParam(Map<String, String> query, String key, int fallback) {
        String value = query.get(key);
        return value == null || !value.matches("-?\\d{1,9}") ? fallback : Integer.parseInt(value);
    }

    private static int disciplines(JSONObject show) throws JSONException {
        int mask = 0;
        JSONArray events = show.getJSONArray("events");
        for (int i = 0; i < events.length(); i++)
            for (int d = 0; d < DISCIPLINES.length; d++)
                if (DISCIPLINES[d].equals(events.getJSONObject(i).optString("disciplineCode")))
                    mask |= 1 << d;
        return mask;
    }

    /** [{"rankPosition","positionStatusUid","nocCode","athletes":[athleteJson],"horses":[horseRef]}], ranked first. */
    private Reply competitionResults(JSONObject competition) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray results = competition.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            JSONArray riders = result.getJSONArray("athletes"), mounts = result.getJSONArray("horses"), a = new JSONArray(), h = new JSONArray();
            for (int r = 0; r < riders.length(); r++)
                a.put(PublicData.athleteJson(data.athlete(riders.getInt(r))));
            for (int r = 0; r < mounts.length(); r++)
                h.put(PublicData.horseRef(data.horse(mounts.getInt(r))));
            int rank = result.getInt("rank");
            rows.add(new JSONObject().put("rankPosition", rank == 0 ? JSONObject.NULL : rank)
                    .put("positionStatusUid", result.optString("status", ""))
                    .put("nocCode", data.athlete(riders.getInt(0)).getString("countryCodeNOC")).put("athletes", a).put("horses", h));
        }
        Collections.sort(rows, new Comparator<JSONObject>() {
            public int compare(JSONObject x, JSONObject y) {
                return Integer.compare(x.optInt("rankPosition", Integer.MAX_VALUE), y.optInt("rankPosition", Integer.MAX_VALUE));
            }
        });
        return new Reply(200, new JSONArray(rows));
    }

    /** The 5 most viewed athletes or horses (profile views count while the server runs). */
    private Reply top(JSONArray list, boolean athletes) throws JSONException {
        JSONArray out = new JSONArray();
        synchronized (data) {
            for (JSONObject o : sorted(list, "views", true).subList(0, Math.min(5, list.length())))
                out.put(athletes ? PublicData.athleteJson(o) : PublicData.horseRef(o));
        }
        return new Reply(200, out);
    }

    /** Athletes (by name or FEI id) or horses (by name or FEI id) containing the text q (body or query). */
    private Reply search(JSONArray list, JSONObject body, Map<String, String> query, boolean athletes) throws JSONException {
        String q = (body != null ? body.optString("q", "") : query.containsKey("q") ? query.get("q") : "").trim().toLowerCase();
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length() && !q.isEmpty(); i++) {
            JSONObject o = list.getJSONObject(i);
            String text = athletes
                    ? o.getString("firstName") + " " + o.getString("familyName") + " " + o.getString("firstName") + "|" + o.get("feiId")
                    : o.getString("completeName") + "|" + o.getString("feiId");
            if (text.toLowerCase().contains(q))
                out.put(athletes ? PublicData.athleteJson(o) : PublicData.horseRef(o));
        }
        return new Reply(200, out);
    }

    private void viewed(JSONObject o) throws JSONException {
        synchronized (data) {
            o.put("views", o.optInt("views") + 1);
        }
    }

    /** athleteJson with the 5 latest shows with results and the current horses. */
    private Reply athleteProfile(JSONObject athlete) throws JSONException {
        viewed(athlete);
        JSONObject o = PublicData.athleteJson(athlete);
        if (athlete.has("enduranceQualification"))
            o.put("enduranceQualification", athlete.get("enduranceQualification"));
        JSONArray own = athlete.getJSONArray("horses"), horses = new JSONArray();
        for (int i = 0; i < own.length(); i++)
            horses.put(PublicData.horseRef(data.horse(own.getInt(i))));
        return new Reply(200, o.put("latestResults", data.results(athlete.getInt("personUid"), 0, 0, 5)).put("currentHorses", horses));
    }

    /** horseRef with age from the year of birth, rest period from today. */
    private Reply horseProfile(JSONObject horse, LocalDate today) throws JSONException {
        viewed(horse);
        JSONObject o = PublicData.horseRef(horse).put("age", today.getYear() - horse.getInt("yearOfBirth"))
                .put("sexCode", horse.get("sexCode")).put("registrations", horse.get("registrations")).put("pedigree", horse.get("pedigree"));
        JSONObject endurance = horse.optJSONObject("enduranceQualification");
        if (endurance != null) {
            String start = endurance.optString("restPeriodStartDate", null), end = endurance.optString("restPeriodEndDate", null);
            o.put("enduranceQualification", new JSONObject(endurance.toString()).put("isInRestPeriod", start != null && end != null
                    && start.compareTo(today.toString()) <= 0 && end.compareTo(today.toString()) >= 0));
        }
        return new Reply(200, o.put("latestResults", data.results(0, horse.getInt("horseUid"), 0, 5)));
    }

    /** Draft schedule of an event that has one: a one-page PDF listing the event and its competitions. */
    private Reply draftSchedule(Map<String, String> query) throws JSONException {
        for (JSONObject show : data.showsByDate) {
            JSONArray events = show.getJSONArray("events");
            for (int i = 0; i < events.length() && "1".equals(query.get("draft_schedule_document")); i++) {
                JSONObject event = events.getJSONObject(i);
                if (!event.optString("code").equals(query.get("eventID")) || !event.optBoolean("hasDraftSchedule"))
                    continue;
                List<String> lines = new ArrayList<>();
                lines.add("Draft schedule " + event.getString("code") + (event.optBoolean("hasCovidPolicy") ? " with covid policy" : ""));
                lines.add(show.getJSONObject("venue").getString("name") + " (" + show.getString("NF") + ") " + event.optString("typeCode")
                        + " " + show.getString("startDate") + " - " + show.getString("endDate"));
                JSONArray competitions = event.getJSONArray("competitions");
                for (int c = 0; c < competitions.length(); c++)
                    lines.add(competitions.getJSONObject(c).optString("startDate") + "  " + competitions.getJSONObject(c).getString("name"));
                return new Reply(200, pdf(lines), "application/pdf");
            }
        }
        return Reply.status(404, "NOT_FOUND");
    }

    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 790 Td 18 TL");
        for (String line : lines)
            text.append(" (").append(line.replaceAll("[^ -~]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** A small solid-colour PNG, one hue per country of the list; 404 for an unknown NOC. */
    private Reply flag(String noc) throws Exception {
        JSONArray countries = data.json.getJSONArray("countries");
        for (int i = 0; i < countries.length(); i++) {
            if (!countries.getJSONObject(i).getString("nocCode").equals(noc))
                continue;
            BufferedImage image = new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB(i / (float) countries.length(), 0.8f, 0.9f - 0.3f * (i % 2));
            for (int x = 0; x < image.getWidth(); x++)
                for (int y = 0; y < image.getHeight(); y++)
                    image.setRGB(x, y, rgb);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return new Reply(200, png.toByteArray(), "image/png");
        }
        return Reply.status(404, "NOT_FOUND");
    }
}
