// Faces: a plain stand-in face finder for the stand-in server; it detects no face. Each photo uploaded (postFile, put)
// is given one face made from its own content: the middle square of the picture, named after a coarse print of that
// square (its 4x4 cells, each colour channel light or dark), so photos whose middles look alike share a face. The
// face's picture is that square, served at https://<face host>/face/v1/faces/<user>/<face>; the face table
// (Share.face) lists it for the People screens.
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

final class Faces {
    static Path dir(String u) { return Store.user(u).resolve("faces"); }
    static String url(String u, String face) { return "https://" + StubServer.FACE + "/face/v1/faces/" + Store.key(u) + "/" + face; }

    static BufferedImage scaled(Image img, int side) {
        BufferedImage t = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        t.createGraphics().drawImage(img.getScaledInstance(side, side, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        return t;
    }

    /** Gives the picture just stored at p its face, unless the upload failed or says the user has People off (isPeopleEnabled=0). */
    static void find(StubServer.Req r, String u, String p, String error) throws Exception {
        BufferedImage img = error != null || "0".equals(r.p("isPeopleEnabled")) || !Evs.isImage(p) ? null : Evs.read(Store.file(u, p));
        if (img == null) return;
        int side = Math.min(img.getWidth(), img.getHeight());
        BufferedImage middle = img.getSubimage((img.getWidth() - side) / 2, (img.getHeight() - side) / 2, side, side), print = scaled(middle, 4);
        StringBuilder name = new StringBuilder("face_");
        for (int i = 0; i < 16; i++) {
            int c = print.getRGB(i % 4, i / 4);
            name.append(((c >> 21) & 4) | ((c >> 14) & 2) | ((c >> 7) & 1));
        }
        String face = name.append(".jpg").toString();
        synchronized (Share.class) {
            if (!Files.exists(dir(u).resolve(face))) {
                Files.createDirectories(dir(u));
                ImageIO.write(scaled(middle, 160), "jpg", dir(u).resolve(face).toFile());
            }
            List<String[]> rows = Share.rows(u);
            String tag = rows.stream().filter(x -> x[0].equals(face)).map(x -> x[2]).findFirst().orElse("");
            rows.removeIf(x -> x[1].equals(p));
            rows.add(new String[]{face, p, tag});
            Share.write(u, rows);
        }
    }

    /** GET .../faces/<user>/<face>: the face's picture. */
    static void image(StubServer.Req r) throws Exception {
        String[] t = r.path.split("/");
        Path f = t.length < 2 || !t[t.length - 1].matches("face_\\d+\\.jpg") ? null : dir(t[t.length - 2]).resolve(t[t.length - 1]);
        if (f == null || !Files.isRegularFile(f)) { r.fail("INVALID PATH"); return; }
        r.send("image/jpeg", Files.readAllBytes(f));
    }
}
