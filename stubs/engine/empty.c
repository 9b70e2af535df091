/*
 * Stand-in for the native libraries libqdsp, libh263, libQikSkpvc and libCamera_ics that
 * com.obnetra.qikky.QikEngine loads after libqcommon (audio processing, the video codecs and
 * the camera). The stand-in engine (engine.c, built as libqcommon) has no audio or video, so
 * these libraries only need to exist for QikEngine's load chain to succeed; each is built from
 * this empty file under its own name.
 */
