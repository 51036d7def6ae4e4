// Stand-in for AndroidAudioConverter (cafe.adriel.androidaudioconverter), which no registry here
// serves: the target formats, by file extension.
package cafe.adriel.androidaudioconverter.model;

public enum AudioFormat {
    /**
     * Only M4A; the library's enum also lists AAC, MP3, WMA, WAV and FLAC.
     */
    M4A;

    public String getFormat() {
        return name().toLowerCase();
    }
}
