// Stand-in for AndroidAudioConverter (cafe.adriel.androidaudioconverter), which no registry here
// serves: it hands the conversion to the machine's ffmpeg and reports the real outcome. load()
// checks once that ffmpeg runs; until it has, convert() fails. The converted file sits beside the
// source, with the format's extension; convert() returns when ffmpeg has ended and the callback
// has run.
package cafe.adriel.androidaudioconverter;

import android.content.Context;

import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import java.io.File;
import java.io.IOException;

public class AndroidAudioConverter {
    private static boolean loaded;
    private File audioFile;
    private AudioFormat format;
    private IConvertCallback callback;

    private AndroidAudioConverter() {
    }

    /**
     * The context is ignored here; the library uses it to load its bundled ffmpeg, while this stub
     * runs the machine's ffmpeg.
     */
    public static void load(Context context, ILoadCallback callback) {
        try {
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (ffmpeg.waitFor() != 0) {
                throw new IOException("ffmpeg did not run");
            }
            loaded = true;
            callback.onSuccess();
        } catch (IOException | InterruptedException e) {
            callback.onFailure(e);
        }
    }

    /**
     * The context is dropped, whereas the library keeps it for the conversion.
     */
    public static AndroidAudioConverter with(Context context) {
        return new AndroidAudioConverter();
    }

    public AndroidAudioConverter setFile(File audioFile) {
        this.audioFile = audioFile;
        return this;
    }

    public AndroidAudioConverter setFormat(AudioFormat format) {
        this.format = format;
        return this;
    }

    public AndroidAudioConverter setCallback(IConvertCallback callback) {
        this.callback = callback;
        return this;
    }

    public void convert() {
        try {
            if (!loaded) {
                throw new IOException("The converter is not loaded");
            }
            if (audioFile == null || !audioFile.canRead()) {
                throw new IOException("Can't read the file: " + audioFile);
            }
            String path = audioFile.getPath();
            File converted = new File(path.substring(0, path.lastIndexOf('.') + 1) + format.getFormat());
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", path, converted.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (ffmpeg.waitFor() != 0 || !converted.isFile()) {
                throw new IOException("ffmpeg could not convert " + path);
            }
            callback.onSuccess(converted);
        } catch (IOException | InterruptedException e) {
            callback.onFailure(e);
        }
    }
}
