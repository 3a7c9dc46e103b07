/*
 * Lets the user load an image from the gallery or the camera, shows its pixel size, and on request
 * decodes a copy downsampled near a 1024-pixel limit and saves it as PNG. Both sources leave a
 * file in captureFile under an ImageScalling folder on external storage. The camera writes there
 * directly, while a gallery pick is first copied to a cache temp file and then into it. The
 * compress button reads captureFile, and decodeScaled points it at the PNG it writes, so each
 * press works on the last output. onAttach must run first because it sets context and
 * timestampFormat.
 */
package com.jalvifen.simpletime.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.utils.CommonUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageScaleFragment extends Fragment {

    private ImageView normalImageView, compressImageView;
    private Button galleryButton, cameraButton, compressButton;
    private TextView normalSizeView, compressSizeView;
    /**
     * The file Uri handed to the camera, read back when result code 2 arrives.
     */
    private Uri photoUri;
    private SimpleDateFormat timestampFormat;
    private File imageDir;
    /**
     * captureFile is shared by the camera, gallery and compress paths; pickedFile is the cache
     * copy of a gallery image.
     */
    private File captureFile, pickedFile;
    private Context context;

    /**
     * Decodes in two passes, first bounds only and then a sampled decode, then writes the result
     * to a new timestamped PNG and returns the bitmap.
     */
    private Bitmap decodeScaled(File file) {

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true; // obtain the size of the image, without loading it in memory

        Bitmap b = null;

        try {
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, bitmapOptions);
            fis.close();
        }
        catch ( FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch ( IOException e)
        {
            e.printStackTrace();
        }

        int iImageWidth = bitmapOptions.outHeight;
        int iImageHeight = bitmapOptions.outWidth;


        int iMaxResolution = 1024;

        int iScale = 1;

        // Images whose sides are both within 1024 are decoded at sample size 1.
        if ( iImageHeight > iMaxResolution || iImageWidth > iMaxResolution)
        {
            double dScale = ((double) iMaxResolution) / (double) Math.max(iImageHeight, iImageWidth);
            // Uses the power of two 2^ceil(log2(largest side / 1024)). For a 4000 px side,
            // 1024/4000 = 0.256 and log ratio ≈ 1.97, so ceil gives 2, sample 4, about 1000 px. An
            // exact 2048 gives ratio 1 and sample 2.
            iScale = (int) Math.pow(2, (int) Math.ceil(Math.log(dScale) / Math.log(0.5)));
        }

        // Decode bitmap with inSampleSize set
        bitmapOptions = new BitmapFactory.Options();
        // A fresh Options object, so inJustDecodeBounds is off and pixels are actually loaded.
        bitmapOptions.inSampleSize = iScale;

        try {
            FileInputStream fis = new FileInputStream(file);
            b = BitmapFactory.decodeStream(fis, null, bitmapOptions);
            fis.close();
        }
        catch ( FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch ( IOException e)
        {
            e.printStackTrace();
        }

        imageDir.mkdirs();
        // Names use one-second resolution, so two files made within the same second get the same
        // name.
        captureFile = new File(imageDir, "img_" + timestampFormat.format(new Date()).toString() + ".png");
        FileOutputStream out = null;
        try{

            out = new FileOutputStream(captureFile);
            // PNG is lossless, so the quality value 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        }catch(Exception e){
            e.printStackTrace();
            closeQuietly(out);
            captureFile.delete();
        }

        return b;
    }

    /**
     * Closes the stream and discards any Throwable, including errors; null is allowed.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable ignored) {
            // Ignored.
        }
    }

    /**
     * A missing source returns without copying; an existing destination is overwritten with the
     * whole source.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {

        if (!sourceFile.exists()) {
            return;
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            if (destination != null && source != null) {
                destination.transferFrom(source, 0, source.size());
            }
        } finally {
            closeQuietly(source);
            if (destination != null) {
                destination.close();
            }
        }

    }

    private static String createTempImageFile(Context context) throws IOException {
        // The suffix has no dot, so names end in "tmp" right after the random part; files go in
        // the app cache dir.
        return File.createTempFile("image", "tmp", context.getCacheDir()).getAbsolutePath();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.image_test, container, false);

        normalImageView = (ImageView) rootView.findViewById(R.id.normalImageView);
        compressImageView = (ImageView) rootView.findViewById(R.id.compressImageView);
        galleryButton = (Button) rootView.findViewById(R.id.galleryButton);
        cameraButton = (Button) rootView.findViewById(R.id.cameraButton);
        compressButton = (Button) rootView.findViewById(R.id.compressButton);
        normalSizeView = (TextView) rootView.findViewById(R.id.normalSize);
        compressSizeView = (TextView) rootView.findViewById(R.id.compressSize);

        // Folder for every PNG this screen writes; created here and again before each write.
        imageDir = new File(Environment.getExternalStorageDirectory() + "/ImageScalling");

        if (!imageDir.exists())
            imageDir.mkdirs();

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                // Request code 1 marks a gallery pick in onActivityResult.
                startActivityForResult(intent, 1);
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // With no camera app to handle the intent, only a toast is shown.
                if (takePictureIntent.resolveActivity(context.getPackageManager()) == null) {
                    CommonUtils.showToast(context, "resolveActivity !!!");
                }
                else{
                    imageDir.mkdirs();
                    // The camera writes straight into this file, which compress will read later.
                    captureFile  = new File(imageDir, "img_" + timestampFormat.format(new Date()).toString() + ".png");

                    photoUri = Uri.fromFile(captureFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri );
                    startActivityForResult(takePictureIntent, 2);
                }
            }
        });

        compressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until a camera shot or a gallery copy has produced a file.
                if (captureFile == null || !captureFile.exists()) {
                    return;
                }
                Bitmap compressBmp = decodeScaled(captureFile);
                compressImageView.setImageBitmap(compressBmp);
                if (compressBmp != null) {
                    compressSizeView.setText(compressBmp.getWidth() + " X " + compressBmp.getHeight());
                }
            }
        });

        if (!CommonUtils.hasPermission(context, CommonUtils.PermissionType.READ_WRITE))
            CommonUtils.requestPermission((MainActivity)context, CommonUtils.PermissionType.READ_WRITE);

        return rootView;
    }

    /**
     * Streams the content behind the Uri into a new cache file in 4 KiB chunks and returns its
     * path. It returns null for a null Uri or an IOException, and all three handles are closed
     * either way.
     */
    public String copyUriToTempFile(Uri uri) {
        if (uri == null) {
            return null;
        }

        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        ParcelFileDescriptor fd = null;

        try {
            // copy the content behind the uri into a temp file in the cache dir
            fd = context.getContentResolver().
                    openFileDescriptor(uri, "r");
            inputStream = new FileInputStream(fd.getFileDescriptor());
            String tempFilePath = createTempImageFile(context);
            outputStream = new FileOutputStream(tempFilePath);

            byte[] buf = new byte[1024 * 4];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }

            return tempFilePath;

        } catch (IOException e) {
            // copy failed, null is returned below
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            closeQuietly(fd);
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Shows the picked image and its full-size dimensions; a load error's message
                    // replaces the size text.
                    Uri imageUri = data.getData();
                    normalImageView.setImageURI(imageUri);
                    try {
                        Bitmap bmp = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
                        normalSizeView.setText(bmp.getWidth() + " X " + bmp.getHeight());
                    }catch (Exception e){
                        normalSizeView.setText(e.getMessage());
                    }

                    // Gallery images are copied twice, Uri to cache temp file and then to a
                    // timestamped file in imageDir, so compress can read a plain file.
                    String tempPath = copyUriToTempFile(imageUri);
                    if (tempPath == null) {
                        break;
                    }
                    pickedFile = new File(tempPath);

                    imageDir.mkdirs();
                    captureFile = new File(imageDir, "img_" + timestampFormat.format(new Date()).toString() + ".png");
                    try {
                        copyFile(pickedFile, captureFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        normalSizeView.setText(e.getMessage());
                    }
                    break;

                // The camera has already written into captureFile, so only the preview and size
                // are updated.
                case 2:
                    normalImageView.setImageURI(photoUri);
                    try {
                        Bitmap bmp = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);
                        normalSizeView.setText(bmp.getWidth() + " X " + bmp.getHeight());
                    }catch (Exception e){
                        normalSizeView.setText(e.getMessage());
                    }

                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The US locale keeps the timestamp digits ASCII whatever the device language.
        timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    }
}
