/*
 * Stand-in for the native "ffmpeg" library that VideoActivity loads. It opens the camera's stream
 * with Debian's libavformat and hands each MJPEG frame on as its JPEG bytes. One mutex guards all
 * four calls, since the frame thread and the UI thread call them at once.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <libavformat/avformat.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static AVFormatContext *ctx;
static AVPacket *pkt;
static int stream = -1;

static void close_stream(void) {
	av_packet_free(&pkt);
	avformat_close_input(&ctx);
	stream = -1;
}

JNIEXPORT jstring JNICALL Java_com_nornerix_wificamera_VideoActivity_initWithVideo(JNIEnv *env, jclass cls, jstring url) {
	const char *u = (*env)->GetStringUTFChars(env, url, NULL);
	char msg[256] = "";
	pthread_mutex_lock(&lock);
	close_stream();
	avformat_network_init();
	int r = avformat_open_input(&ctx, u, NULL, NULL);
	if (r >= 0)
		r = avformat_find_stream_info(ctx, NULL);
	if (r >= 0)
		r = av_find_best_stream(ctx, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
	if (r < 0) {
		av_strerror(r, msg, sizeof msg);
		close_stream();
	} else if (ctx->streams[r]->codecpar->codec_id != AV_CODEC_ID_MJPEG) {
		snprintf(msg, sizeof msg, "%s: not an MJPEG video stream", u);
		close_stream();
	} else {
		stream = r;
		pkt = av_packet_alloc();
		snprintf(msg, sizeof msg, "%s: OK", u);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, url, u);
	return (*env)->NewStringUTF(env, msg);
}

JNIEXPORT jboolean JNICALL Java_com_nornerix_wificamera_VideoActivity_stepFrame(JNIEnv *env, jclass cls) {
	jboolean ok = JNI_FALSE;
	pthread_mutex_lock(&lock);
	if (ctx) {
		av_packet_unref(pkt);
		while (av_read_frame(ctx, pkt) >= 0) {
			if (pkt->stream_index == stream) {
				ok = JNI_TRUE;
				break;
			}
			av_packet_unref(pkt);
		}
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jbyteArray JNICALL Java_com_nornerix_wificamera_VideoActivity_getCurrentImage(JNIEnv *env, jclass cls) {
	jbyteArray bytes = NULL;
	pthread_mutex_lock(&lock);
	if (pkt && pkt->size > 0) {
		bytes = (*env)->NewByteArray(env, pkt->size);
		if (bytes)
			(*env)->SetByteArrayRegion(env, bytes, 0, pkt->size, (const jbyte *) pkt->data);
	}
	pthread_mutex_unlock(&lock);
	return bytes;
}

JNIEXPORT jboolean JNICALL Java_com_nornerix_wificamera_VideoActivity_dealloc(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	jboolean was_open = ctx != NULL;
	close_stream();
	pthread_mutex_unlock(&lock);
	return was_open;
}
