// Stand-in for AndroidAudioConverter (cafe.adriel.androidaudioconverter), which no registry here
// serves: told whether the converter can run.
package cafe.adriel.androidaudioconverter.callback;

public interface ILoadCallback {
    void onSuccess();

    void onFailure(Exception error);
}
