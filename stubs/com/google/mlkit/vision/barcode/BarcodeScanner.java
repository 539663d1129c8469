// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner: decodes with ZXing
// (com.google.zxing:core) the formats its options name, on a background thread.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.StandInTasks;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner implements Closeable {
    /**
     * Only these four formats are mapped. Other ML Kit format bits add nothing to the ZXing hint,
     * and codes of any other format come back as FORMAT_UNKNOWN.
     */
    private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<>(BarcodeFormat.class);

    static {
        FORMATS.put(BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_128);
        FORMATS.put(BarcodeFormat.CODE_39, Barcode.FORMAT_CODE_39);
        FORMATS.put(BarcodeFormat.CODE_93, Barcode.FORMAT_CODE_93);
        FORMATS.put(BarcodeFormat.QR_CODE, Barcode.FORMAT_QR_CODE);
    }

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    BarcodeScanner(BarcodeScannerOptions options) {
        int wanted = options.getBarcodeFormats();
        if (wanted != Barcode.FORMAT_ALL_FORMATS) {
            EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
            for (Map.Entry<BarcodeFormat, Integer> e : FORMATS.entrySet()) {
                if ((wanted & e.getValue()) != 0) formats.add(e.getKey());
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    public Task<List<Barcode>> process(InputImage image) {
        return StandInTasks.run(() -> decode(image));
    }

    private List<Barcode> decode(InputImage image) {
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), image.getUprightPixels())));
        MultiFormatReader reader = new MultiFormatReader();
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(reader).decodeMultiple(bits, hints);
        } catch (NotFoundException e) {
            results = new Result[0];
        }
        Map<String, Barcode> found = new LinkedHashMap<>();
        for (Result r : results) {
            Integer format = FORMATS.get(r.getBarcodeFormat());
            // Codes with the same format and text are merged into one, unlike ML Kit, which
            // reports each code it finds.
            found.putIfAbsent(r.getBarcodeFormat() + r.getText(),
                    new Barcode(format == null ? Barcode.FORMAT_UNKNOWN : format, r.getText()));
        }
        return new ArrayList<>(found.values());
    }

    @Override
    public void close() {
    }
}
