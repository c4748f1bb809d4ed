// Stand-in for the maker's crop screen (com.solnorix.ucrop): with no user gesture it keeps the whole source image, writes it to the output Uri in the requested format and quality, and returns RESULT_OK (96 with the error on failure).
package com.solnorix.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class UCropCustomActivity extends Activity {

    public static final int RESULT_ERROR = 96;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri input = intent.getParcelableExtra(CropRequest.EXTRA_INPUT_URI);
        Uri output = intent.getParcelableExtra(CropRequest.EXTRA_OUTPUT_URI);
        String format = intent.getStringExtra(CropRequest.EXTRA_COMPRESSION_FORMAT_NAME);
        int quality = intent.getIntExtra(CropRequest.EXTRA_COMPRESSION_QUALITY, 90);
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(input.getPath());
            if (bitmap == null) {
                throw new IOException("cannot decode " + input);
            }
            FileOutputStream stream = new FileOutputStream(output.getPath());
            try {
                bitmap.compress(format == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(format), quality, stream);
            } finally {
                stream.close();
                bitmap.recycle();
            }
            setResult(RESULT_OK, new Intent().putExtra(CropRequest.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            setResult(RESULT_ERROR, new Intent().putExtra("com.solnorix.ucrop.Error", e));
        }
        finish();
    }
}
