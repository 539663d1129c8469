// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizer: hands the image to Debian's
// tesseract-ocr (language eng; the system property jt.tesseract names the command, default
// "tesseract"). Paragraphs become blocks, their lines the lines.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.StandInTasks;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TextRecognizer implements Closeable {
    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        return StandInTasks.run(() -> recognize(image));
    }

    private static Text recognize(InputImage image) throws IOException, InterruptedException {
        File pgm = File.createTempFile("ocr", ".pgm");
        try {
            int[] px = image.getUprightPixels();
            byte[] gray = new byte[px.length];
            for (int i = 0; i < px.length; i++) {
                int p = px[i];
                gray[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
            }
            try (FileOutputStream out = new FileOutputStream(pgm)) {
                out.write(("P5\n" + image.getWidth() + " " + image.getHeight() + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                out.write(gray);
            }
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("jt.tesseract", "tesseract"),
                    pgm.getPath(), "stdout", "-l", "eng").redirectError(ProcessBuilder.Redirect.DISCARD);
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            Process process = pb.start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(text);
            }
            // A missing command or a non-zero exit fails the task with an exception. ML Kit's
            // recogniser runs on the device and needs no outside program.
            if (process.waitFor() != 0) throw new IOException("tesseract failed: exit " + process.exitValue());
            return parse(text.toString(StandardCharsets.UTF_8.name()));
        } finally {
            pgm.delete();
        }
    }

    /**
     * Blocks are split only at blank lines of tesseract's output. No boxes, elements or recognised
     * languages are given, unlike ML Kit's recogniser.
     */
    private static Text parse(String output) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        List<Text.Line> lines = new ArrayList<>();
        for (String raw : (output + "\n\n").split("\n", -1)) {
            String line = raw.replace("\f", "").trim();
            if (!line.isEmpty()) {
                lines.add(new Text.Line(line));
            } else if (!lines.isEmpty()) {
                blocks.add(new Text.TextBlock(lines));
                lines = new ArrayList<>();
            }
        }
        StringBuilder all = new StringBuilder();
        for (Text.TextBlock b : blocks) all.append(all.length() > 0 ? "\n" : "").append(b.getText());
        return new Text(all.toString(), blocks);
    }

    @Override
    public void close() {
    }
}
