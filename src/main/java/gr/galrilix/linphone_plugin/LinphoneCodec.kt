package gr.galrilix.linphone_plugin

/**
 * The audio codecs that Linphone offers. The Dart side sends their indexes, so reordering changes
 * which codec each number means.
 */
enum class LinphoneCodec {
    Opus, Speex, PCMU, PCMA, GSM, G722, G729, ILBC, AMR, AMRWB, SILK, BV16, L16, Codec2
}
