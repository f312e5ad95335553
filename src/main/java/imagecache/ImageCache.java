/*
 * Fetches a bitmap for a URL and keeps a copy on disk so later calls can skip the download.
 * loadCachedBitmap derives a file name and a two-character subfolder from the URL. It looks for
 * that file under folders named by day of month, today's first and then the previous dayCount
 * days, and decodes the first hit through decodeBitmap. On a miss or a failed decode it passes the
 * URL and today's file path to decodeBitmap, which downloads the image, saves a copy and decodes
 * it. decodeBitmap buffers the whole stream in memory, picks a power-of-two sample size, then
 * crops or fits the result to the requested size.
 */
package imagecache;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Loads bitmaps from URLs and caches them on disk in folders per day of month.
 */
public class ImageCache {

    /**
     * Read on every recentDays call, so changing it changes how many day folders later lookups
     * scan; 0 yields an empty list, and then only today's folder is checked.
     */
    public static int dayCount = 5; // number of days of cached images

    /**
     * Lists day-of-month numbers backwards from today, today first; a result at or below zero gets
     * 31 added whatever the month's length, so on day 2 with dayCount 5 it returns 2, 1, 31, 30,
     * 29.
     */
    public static Integer[] recentDays() {
        Calendar cal = Calendar.getInstance();
        int curday = cal.get(Calendar.DAY_OF_MONTH);

        Integer[] days = new Integer[dayCount]; // find image for the last dayCount days
        for(int i = 0; i < dayCount; i ++) {
            int d = curday - i;
            if(d <= 0)
                d += 31;
            days[i] = d;
        }

        return days;

    }

    /**
     * Same as loadCachedBitmap with cropping on, so the result fills reqWidth by reqHeight exactly
     * when both are at least 1.
     */
    public static Bitmap loadBitmap(String url, Context context, int reqWidth, int reqHeight) {
        return loadCachedBitmap(url, context, reqWidth, reqHeight, true);
    }

    /**
     * Returns null only when neither the cache nor the download gives a decodable image. A file
     * found in an older day folder is decoded where it is and is not copied into today's folder.
     */
    public static Bitmap loadCachedBitmap(String url, Context context, int reqWidth, int reqHeight, boolean cropped) {

        Bitmap bmp;

        // Empty when the URL has no path after the host; then the cache is skipped,
        // curdayImageFile stays null and the downloaded image is not saved.
        String imgFileName = fileNameFromUrl(url);

        File cachedImageFile = null;
        File curdayImageFile = null;

        if(imgFileName.length() > 0) {
            Calendar cal = Calendar.getInstance();
            int curday = cal.get(Calendar.DAY_OF_MONTH);
            String curSubDirName = getSubDirName(url);
            File cachedDir = getCacheDir(context);
            // The folder is named by the bare day number, so the same folder is reused on that day
            // of every month.
            File curdayDir = new File(cachedDir, "" + curday);
            File curdaySubDir = new File(curdayDir, curSubDirName);
            if(!curdaySubDir.exists())
                curdaySubDir.mkdirs();

            // mkdirs can fail; this check then leaves both files null, so the image is downloaded
            // but not saved.
            if(curdaySubDir.exists()) {
                curdayImageFile = new File(curdaySubDir, imgFileName);
                if (!curdayImageFile.exists()) {
                    // recentDays includes today, so the first pass checks today's folder again
                    // before going back; the loop stops at the first existing file.
                    Integer[] days = recentDays();
                    for (int i = 0; i < days.length && cachedImageFile == null; i++) {
                        File daydir = new File(cachedDir, "" + days[i]);
                        File subdir = new File(daydir, curSubDirName);
                        if (subdir.exists()) {
                            File imgfile = new File(subdir, imgFileName);
                            if (imgfile.exists()) {
                                cachedImageFile = imgfile;
                            }
                        }
                    }
                }
                else
                    cachedImageFile = curdayImageFile;
            }
        }

        bmp = null;
        // A corrupt or unreadable cached file decodes to null and falls through to a fresh
        // download.
        if(cachedImageFile != null)
            bmp = decodeBitmap(null, cachedImageFile, reqWidth, reqHeight, cropped);

        // curdayImageFile is today's path whenever the subfolder exists, so the download
        // overwrites that file; it is null when no cache folder could be set up.
        if (bmp == null)
            // no bitmap from cache, so get from url
            bmp = decodeBitmap(url, curdayImageFile, reqWidth, reqHeight, cropped);

        return bmp;

    }

    /**
     * Works in three modes: url with file downloads and saves to the file, url without file only
     * downloads, and file without url reads the cache. The image is buffered as a byte array so it
     * can be decoded twice, once for bounds and once for pixels. Returns null on an I/O error or a
     * decode failure, including out-of-memory.
     */
    public static Bitmap decodeBitmap(String url, File curdayImageFile, int reqWidth, int reqHeight, boolean cropped) {

        InputStream input = null; //get input stream
        OutputStream output = null; //copy data stream from there to a byte array
        OutputStream fileout = null; // also copy data stream to a file
        InputStream fileinput = null; // if loading from cache
        Bitmap ret = null; //decode bitmap from that
        byte[] bytes; //as byte array
        boolean justDecodeBounds; //once to measure, once to decode
        Options bmpOpt; // loading option

        // Only a download with a target path is saved; reading from the cache never rewrites the
        // file being read.
        boolean copyToFile = url != null && curdayImageFile != null;
        // A width or height below 1 means no target size: the image is decoded once at full size
        // and returned unscaled.
        boolean dontStretch = reqWidth < 1 || reqHeight < 1;

        if(url == null && curdayImageFile == null)
            return null;

        try {
            int samplesize = 1;
            int fullwidth;
            int fullheight;

            try {
                if(url != null)
                    input = new BufferedInputStream(new URL(url).openStream(), 4096);
                else {
                    fileinput = new FileInputStream(curdayImageFile);
                    input = new BufferedInputStream(fileinput, 4096);
                }
                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                output = new BufferedOutputStream(byteOutput, 4096);
                // copyStreamTo writes each chunk to both memory and the file, so the file holds
                // the raw downloaded bytes even if they later fail to decode.
                if(copyToFile) {
                    fileout = new FileOutputStream(curdayImageFile);
                    fileout = new BufferedOutputStream(fileout);
                    copyStreamTo(input, output, fileout);
                    fileout.flush();
                }
                else
                    copyStream(input, output);
                output.flush();
                bytes = byteOutput.toByteArray();

                // only measure first when a target size is given
                justDecodeBounds = !dontStretch;

                bmpOpt = new Options();
                bmpOpt.inJustDecodeBounds = justDecodeBounds;

                try
                {
                    // With inJustDecodeBounds set, BitmapFactory fills only outWidth and outHeight
                    // and returns no pixels; ret is a real image here only when dontStretch
                    // cleared the flag.
                    ret = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bmpOpt);
                }
                catch(Exception | OutOfMemoryError ex)
                {
                    System.gc();
                    ret = null;
                }

                if(dontStretch) // no target size, keep the full image
                    return ret;

                // Doubles the sample size while one more halving still leaves both sides at least
                // the requested size. For 4000x3000 and 500x500 it goes 1 to 2 (2000, 1500), then
                // 2 to 4 (1000, 750), and at 4 the height 375 is below 500, so 4 is used and the
                // decode is about 1000x750.
                while(!dontStretch && bmpOpt.outWidth / samplesize / 2 >= reqWidth && bmpOpt.outHeight / samplesize / 2 >= reqHeight)
                    samplesize *= 2;
                // A fresh Options clears inJustDecodeBounds, so this pass returns pixels.
                bmpOpt = new Options();
                bmpOpt.inSampleSize = samplesize;

                try {
                    ret = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bmpOpt);
                } catch (Exception | OutOfMemoryError bme) {
                    System.gc();
                    ret = null;
                }

                if(ret != null) { //scale or crop
                    fullwidth = ret.getWidth();
                    fullheight = ret.getHeight();
                    if(fullwidth > 0 && fullheight > 0) {
                        try {
                            if (cropped) { //crop image to the target aspect ratio and scale to size
                                float scale_from_width = (float) fullwidth;
                                float scale_from_height = (float) fullheight;
                                float scale_to_width = (float) reqWidth;
                                float scale_to_height = (float) reqHeight;
                                float target_ratio = scale_to_width / scale_to_height;
                                float source_ratio = scale_from_width / scale_from_height;
                                boolean adj_width = true;
                                // cropsize starts at 1 and is replaced only by a crop of at least
                                // one pixel.
                                int cropsize = 1;
                                // Continuing 1000x750 into 500x500: the target ratio 1 is below
                                // 1.33, so cropwidth rounds 1 x 750 to 750 and x becomes (1000 -
                                // 750) / 2 = 125.
                                if (source_ratio > target_ratio) { // wider than target, crop width
                                    int cropwidth = (int) (target_ratio * scale_from_height + .5F);
                                    if (cropwidth > fullwidth) {
                                        cropwidth = fullwidth;
                                    }
                                    if (cropwidth >= 1) {
                                        cropsize = cropwidth;
                                    }
                                } else { // taller than target, crop height
                                    adj_width = false;
                                    int cropheight = (int) (scale_from_width / target_ratio + .5F);
                                    if (cropheight > fullheight) {
                                        cropheight = fullheight;
                                    }
                                    if (cropheight >= 1) {
                                        cropsize = cropheight;
                                    }
                                }
                                int x = 0, y = 0;
                                // Centres the crop on the trimmed axis and keeps its start at or
                                // above 0; the other axis keeps its full extent.
                                if (adj_width) {
                                    x = (fullwidth - cropsize) / 2;
                                    if (x + cropsize > fullwidth) {
                                        x--;
                                    }
                                    if (x < 0) {
                                        x = 0;
                                    }
                                    y = 0;
                                    fullwidth = cropsize;
                                } else {
                                    x = 0;
                                    y = (fullheight - cropsize) / 2;
                                    if (y + cropsize > fullheight) {
                                        y--;
                                    }
                                    if (y < 0) {
                                        y = 0;
                                    }
                                    fullheight = cropsize;
                                }
                                Matrix matrix = new Matrix();
                                // Scales the crop to the exact target: 750x750 times 500/750 gives
                                // 500x500, with filtering on for smoother scaling.
                                matrix.postScale(scale_to_width / fullwidth, scale_to_height / fullheight);
                                ret = Bitmap.createBitmap(ret, x, y, fullwidth, fullheight, matrix, true);
                            } else {  //scale image to fit, keeping aspect ratio

                                float scale_to_width = (float) reqWidth;
                                float scale_to_height = (float) reqHeight;

                                float xScale = scale_to_width * 1.f / ((float) fullwidth * 1.f);
                                float yScale = scale_to_height * 1.f / ((float) fullheight * 1.f);
                                // The smaller factor keeps the whole image inside the target box:
                                // 1000x750 into 500x500 gives xScale 0.5 and yScale 0.67, so 0.5
                                // and a 500x375 result.
                                float scale = yScale;
                                if (xScale < yScale)
                                    scale = xScale;

                                Matrix matrix = new Matrix();
                                matrix.postScale(scale, scale);
                                ret = Bitmap.createBitmap(ret, 0, 0, fullwidth, fullheight, matrix, true);
                            }
                        }
                        catch(Exception | OutOfMemoryError me)
                        {
                            System.gc();
                            ret = null;
                        }
                    }
                    else
                        ret = null;
                }

            } catch(Exception ex) {
                // An I/O or stream setup error ends with null; the finally block still closes
                // every stream.
                System.gc();
                return null;
            }

        }
        finally {
            // closeQuietly skips the null streams of modes that never opened them.
            closeQuietly(output);
            closeQuietly(input);
            closeQuietly(fileinput);
            closeQuietly(fileout);
        }

        return ret;
    }


    public static String fileNameFromUrl(String urlstr) {
        urlstr = urlstr.replace("http://", "");
        urlstr = urlstr.replace("https://", "");
        urlstr = urlstr.replaceAll("\\?.+?$", "");
        //strip off filename extension (.jpg, etc.)
        urlstr = urlstr.replaceAll("\\.(jpg|jpeg|gif|png|svg|JPG|JPEG|GIF|PNG|SVG)$", "");
        //replace special characters except the path separator with '_'
        urlstr = urlstr.replaceAll("[^a-zA-Z0-9/]", "_");

        String[] urlParts = urlstr.split("\\/");

        ArrayList<String> partList = new ArrayList<>(Arrays.asList(urlParts));

        // partList contains ("domain_com", "folder1", "folder2", "filename")
        // after removing part[0], partList contains ("folder1", "folder2", "filename")
        // use underscore delimiter so get filename that looks like folder1_folder2_filename
        // so the folder info stays in the file name to avoid duplicates

        if (partList.size() < 2)
            return "";

        partList.remove(0);
        return StringUtils.join(partList, "_");
    }

    /**
     * Copies in 4 KB chunks until end of stream; neither stream is flushed or closed here.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[4 * 1024];
        int read;

        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Writes each chunk to both outputs in turn, so both receive identical bytes; an IOException
     * from either write stops the copy.
     */
    public static void copyStreamTo(InputStream in, OutputStream out, OutputStream out2) throws IOException {
        final byte[] buffer = new byte[4 * 1024];
        int read;

        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            out2.write(buffer, 0, read);
        }
    }

    /**
     * Skips null and swallows IOException, so cleanup in finally blocks cannot throw over the
     * earlier result.
     */
    public static void closeQuietly(Closeable closeable) {
        if(closeable != null) {
            try {
                closeable.close();
            }
            catch(IOException ex) {
            }
        }
    }


    /**
     * Prefers the app's external pictures folder when write-storage permission is granted and
     * external storage is mounted, otherwise the app's internal files folder, each with the same
     * fixed subfolder. mkdirs runs on every call and its result is not checked, so the folder may
     * still be missing.
     */
    public static File getCacheDir(Context context) {

        boolean hasSD = false;
        File videoCacheDir = null;

        if(context != null) {
            try {
                int res = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if(res == PackageManager.PERMISSION_GRANTED) {
                    hasSD = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                }

            }
            catch(Exception ex) {
            }
        }
        File sdCardDir = hasSD ? context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) : null;
        videoCacheDir = sdCardDir != null ?  new File(sdCardDir, "cPro_images") : null;

        if(videoCacheDir == null) { //use app data
            videoCacheDir = new File(context.getApplicationContext().getFilesDir(), "cPro_images");
        }

        if(videoCacheDir != null)
            videoCacheDir.mkdirs();
        return videoCacheDir;
    }

    public static String getSubDirName(String url) {
        String subdir;
        String imagename;

        String[] urlParts = url.split("\\/");
        if(urlParts.length < 3)
            subdir = "00";
        else {
            imagename = "" + urlParts[urlParts.length - 2] + urlParts[urlParts.length -1];
            if(imagename.length() > 2)
                subdir = imagename.substring(0, 2);
            else
                subdir = "00";
        }
        return subdir;
    }

}
