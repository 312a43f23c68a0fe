package com.prividor.android.photos;

import media.transcoder.core.MediaTranscoder;

/**
 * The output format for videos that are compressed before sending. The transcoder here passes
 * videos through unchanged, so it sets nothing.
 */
public class VideoFormatStrategy implements MediaTranscoder.FormatStrategy {
}
