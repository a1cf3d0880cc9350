/*
 * Stand-in for the native webcam access library JNIWebcamAccess (see
 * xy.phoyo.device.camera.JNIWebcamAccess): no webcam can be had here, so it shows one
 * simulated device whose frames are drawn in memory (moving colour bands, a bouncing square and
 * a frame counter) and handed to the listener at about 20 frames per second.
 * Built by the Maven build into target/native/libJNIWebcamAccess.so.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <stdlib.h>
#include <time.h>

#define DEVICE_NAME "Phoyo Stand-in Webcam"
#define FRAME_NANOS 50000000L

static const int RESOLUTIONS[][2] = {{640, 480}, {1280, 720}, {1920, 1080}};
#define RESOLUTION_COUNT 3

/* 3x5 digit glyphs, one row per 3 bits */
static const unsigned char DIGITS[10][5] = {
	{7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
	{7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}};

static int throwException(JNIEnv *env, const char *message) {
	jclass exceptionClass = (*env)->FindClass(env, "java/lang/Exception");
	if (exceptionClass != NULL) {
		(*env)->ThrowNew(env, exceptionClass, message);
	}
	return 0;
}

/* Returns 1 if the device is the simulated one, else throws and returns 0. */
static int checkDevice(JNIEnv *env, jstring deviceName) {
	const char *name;
	int known;
	if (deviceName == NULL) {
		return throwException(env, "No device name");
	}
	name = (*env)->GetStringUTFChars(env, deviceName, NULL);
	known = (strcmp(name, DEVICE_NAME) == 0);
	(*env)->ReleaseStringUTFChars(env, deviceName, name);
	return known ? 1 : throwException(env, "Device not found");
}

JNIEXPORT jobjectArray JNICALL Java_xy_phoyo_device_camera_JNIWebcamAccess_autoDetect(JNIEnv *env, jclass cls) {
	jobjectArray result = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), NULL);
	(*env)->SetObjectArrayElement(env, result, 0, (*env)->NewStringUTF(env, DEVICE_NAME));
	return result;
}

JNIEXPORT jobjectArray JNICALL Java_xy_phoyo_device_camera_JNIWebcamAccess_listResolutions(JNIEnv *env, jclass cls, jstring deviceName) {
	jclass dimensionClass;
	jmethodID constructor;
	jobjectArray result;
	int i;
	if (!checkDevice(env, deviceName)) {
		return NULL;
	}
	dimensionClass = (*env)->FindClass(env, "java/awt/Dimension");
	constructor = (*env)->GetMethodID(env, dimensionClass, "<init>", "(II)V");
	result = (*env)->NewObjectArray(env, RESOLUTION_COUNT, dimensionClass, NULL);
	for (i = 0; i < RESOLUTION_COUNT; i++) {
		jobject dimension = (*env)->NewObject(env, dimensionClass, constructor, RESOLUTIONS[i][0], RESOLUTIONS[i][1]);
		(*env)->SetObjectArrayElement(env, result, i, dimension);
		(*env)->DeleteLocalRef(env, dimension);
	}
	return result;
}

/* Draws frame number n: diagonal colour bands moving right, a bouncing white square, and the
   frame number in black digits on a white box in the top left corner. */
static void drawFrame(jint *pixels, int width, int height, long n) {
	int x, y, i, size = height / 6, scale = height / 48 + 1;
	int period = 2 * (width - size), squareX = (int) ((n * 12) % period), squareY = (height - size) / 2;
	char text[24];
	if (squareX > width - size) {
		squareX = period - squareX;
	}
	for (y = 0; y < height; y++) {
		for (x = 0; x < width; x++) {
			int phase = (int) ((x + y / 2 - n * 8) & 255);
			pixels[y * width + x] = (phase << 16) | ((255 - phase) << 8) | ((y * 255 / height) & 255);
		}
	}
	for (y = squareY; y < squareY + size; y++) {
		for (x = squareX; x < squareX + size; x++) {
			pixels[y * width + x] = 0xFFFFFF;
		}
	}
	snprintf(text, sizeof(text), "%ld", n);
	for (y = 0; y < 7 * scale; y++) {
		for (x = 0; x < ((int) strlen(text) * 4 + 1) * scale; x++) {
			pixels[y * width + x] = 0xFFFFFF;
		}
	}
	for (i = 0; text[i] != 0; i++) {
		const unsigned char *glyph = DIGITS[text[i] - '0'];
		for (y = 0; y < 5 * scale; y++) {
			for (x = 0; x < 3 * scale; x++) {
				if (glyph[y / scale] & (4 >> (x / scale))) {
					pixels[(y + scale) * width + (1 + i * 4) * scale + x] = 0;
				}
			}
		}
	}
}

JNIEXPORT void JNICALL Java_xy_phoyo_device_camera_JNIWebcamAccess_captureMovie(JNIEnv *env, jclass cls, jstring deviceName,
		jobject resolution, jobject imageListener, jobject stopBooleanGetter) {
	jclass dimensionClass, imageClass;
	jmethodID imageConstructor, setRGB, handleImage, get;
	jintArray rgbArray;
	jint *pixels;
	int width, height, i, supported = 0;
	long n = 0;
	struct timespec next, now;
	if (!checkDevice(env, deviceName)) {
		return;
	}
	dimensionClass = (*env)->FindClass(env, "java/awt/Dimension");
	width = (*env)->GetIntField(env, resolution, (*env)->GetFieldID(env, dimensionClass, "width", "I"));
	height = (*env)->GetIntField(env, resolution, (*env)->GetFieldID(env, dimensionClass, "height", "I"));
	for (i = 0; i < RESOLUTION_COUNT; i++) {
		supported |= (RESOLUTIONS[i][0] == width) && (RESOLUTIONS[i][1] == height);
	}
	if (!supported) {
		throwException(env, "Unsupported resolution");
		return;
	}
	imageClass = (*env)->FindClass(env, "java/awt/image/BufferedImage");
	imageConstructor = (*env)->GetMethodID(env, imageClass, "<init>", "(III)V");
	setRGB = (*env)->GetMethodID(env, imageClass, "setRGB", "(IIII[III)V");
	handleImage = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, imageListener), "handleImage", "(Ljava/awt/image/BufferedImage;)V");
	get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stopBooleanGetter), "get", "()Z");
	rgbArray = (*env)->NewIntArray(env, width * height);
	pixels = malloc(sizeof(jint) * width * height);
	if ((rgbArray == NULL) || (pixels == NULL)) {
		free(pixels);
		throwException(env, "Out of memory");
		return;
	}
	clock_gettime(CLOCK_MONOTONIC, &next);
	while (!(*env)->CallBooleanMethod(env, stopBooleanGetter, get) && !(*env)->ExceptionCheck(env)) {
		jobject image = (*env)->NewObject(env, imageClass, imageConstructor, width, height, 1 /* TYPE_INT_RGB */);
		if (image == NULL) {
			break;
		}
		drawFrame(pixels, width, height, n++);
		(*env)->SetIntArrayRegion(env, rgbArray, 0, width * height, pixels);
		(*env)->CallVoidMethod(env, image, setRGB, 0, 0, width, height, rgbArray, 0, width);
		if (!(*env)->ExceptionCheck(env)) {
			(*env)->CallVoidMethod(env, imageListener, handleImage, image);
		}
		(*env)->DeleteLocalRef(env, image);
		if ((*env)->ExceptionCheck(env)) {
			break;
		}
		/* paced on a fixed schedule that restarts from now when a slow listener made it late */
		next.tv_nsec += FRAME_NANOS;
		if (next.tv_nsec >= 1000000000L) {
			next.tv_sec++;
			next.tv_nsec -= 1000000000L;
		}
		clock_gettime(CLOCK_MONOTONIC, &now);
		if ((now.tv_sec > next.tv_sec) || ((now.tv_sec == next.tv_sec) && (now.tv_nsec > next.tv_nsec))) {
			next = now;
		}
		clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
	}
	free(pixels);
}
