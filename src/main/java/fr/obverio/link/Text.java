package fr.obverio.link;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Fichiers texte en UTF-8 et petites aides sur les chaînes. */
public final class Text {

    private Text() {
    }

    public static String readFile(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    public static void writeFile(Path file, String text) throws IOException {
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    /** Null, empty or only white space. */
    public static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
