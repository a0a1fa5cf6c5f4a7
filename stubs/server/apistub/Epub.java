// Part of the API stand-in: builds a book's EPUB from its data (chapter files in stubs/data/epub/<id>/, or its card).
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Epub {
    private Epub() {
    }

    /** The chapters in reading order: the book's own list, or one chapter per table-of-contents entry. */
    static JsonArray chapters(JsonObject book) {
        if (book.has("chapters")) return book.getAsJsonArray("chapters");
        JsonArray out = new JsonArray();
        int i = 1;
        for (JsonElement t : book.has("toc") ? book.getAsJsonArray("toc") : new JsonArray()) {
            JsonObject c = new JsonObject();
            c.addProperty("title", ApiServer.str(t, "text"));
            c.addProperty("file", "chapter" + i++ + ".xhtml");
            out.add(c);
        }
        if (out.size() == 0) {
            JsonObject c = new JsonObject();
            c.addProperty("title", ApiServer.str(book, "bname"));
            c.addProperty("file", "chapter1.xhtml");
            out.add(c);
        }
        return out;
    }

    static byte[] build(Path data, JsonObject book) throws IOException {
        String id = ApiServer.str(book, "content_id");
        Path dir = data.resolve("epub").resolve(id);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry m = new ZipEntry("mimetype");
            m.setMethod(ZipEntry.STORED);
            m.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            m.setCrc(crc.getValue());
            zip.putNextEntry(m);
            zip.write(mimetype);
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            StringBuilder manifest = new StringBuilder(), spine = new StringBuilder();
            int n = 0;
            for (JsonElement c : chapters(book)) {
                String file = ApiServer.str(c, "file");
                Path f = dir.resolve(file);
                String xhtml = Files.isRegularFile(f) ? new String(Files.readAllBytes(f), StandardCharsets.UTF_8)
                        : page(ApiServer.str(c, "title"), ApiServer.str(book, "bdescription"));
                put(zip, "OEBPS/" + file, xhtml);
                manifest.append("<item id=\"c").append(n).append("\" href=\"").append(file).append("\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"c").append(n++).append("\"/>");
            }
            List<Path> others = Files.isDirectory(dir) ? Files.list(dir).filter(p -> !p.toString().endsWith(".xhtml")).sorted().collect(Collectors.toList()) : new ArrayList<>();
            for (Path p : others) {
                zip.putNextEntry(new ZipEntry("OEBPS/" + p.getFileName()));
                zip.write(Files.readAllBytes(p));
                manifest.append("<item id=\"r").append(n++).append("\" href=\"").append(p.getFileName()).append("\" media-type=\"")
                        .append(p.toString().endsWith(".png") ? "image/png" : "application/octet-stream").append("\"/>");
            }
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + esc(ApiServer.str(book, "bname")) + "</dc:title>"
                    + "<dc:identifier id=\"id\">" + id + "</dc:identifier><dc:language>ru</dc:language></metadata>"
                    + "<manifest>" + manifest + "</manifest><spine>" + spine + "</spine></package>");
        }
        return bytes.toByteArray();
    }

    static String page(String title, String text) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + esc(title)
                + "</title></head><body><h2>" + esc(title) + "</h2><p>" + esc(text) + "</p></body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
