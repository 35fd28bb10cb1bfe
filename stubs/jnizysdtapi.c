/*
 * Stand-in for the card reader and its native driver library jnizysdtapi.
 * The reader is the folder named by IDCARD_READER: its file samid holds the reader's SAM ID,
 * and its file card, while it is there with at least 1280 bytes, is the card on the reader:
 * bytes 0 to 255 the text, 256 to 1279 the photo, the rest the fingerprint.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define TEXT_LEN 256
#define BASE_LEN 1280

static int opened = 0;
static int cardRead = 0;

/* 读取读卡器目录下的文件，失败时返回 NULL */
static char *readFile(const char *name, long *len)
{
	char path[4096];
	const char *dir = getenv("IDCARD_READER");
	FILE *f;
	char *buf;
	if (dir == NULL) {
		return NULL;
	}
	snprintf(path, sizeof(path), "%s/%s", dir, name);
	f = fopen(path, "rb");
	if (f == NULL) {
		return NULL;
	}
	fseek(f, 0, SEEK_END);
	*len = ftell(f);
	rewind(f);
	buf = malloc(*len + 1);
	*len = fread(buf, 1, *len, f);
	fclose(f);
	return buf;
}

/* 读卡器已打开且有卡时返回卡数据 */
static char *readCard(long *len)
{
	char *card = opened ? readFile("card", len) : NULL;
	if (card != NULL && *len < BASE_LEN) {
		free(card);
		return NULL;
	}
	return card;
}

static void setData(JNIEnv *env, jobject pkg, const char *buf, long len)
{
	jbyteArray data = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, data, 0, len, (const jbyte *) buf);
	(*env)->SetObjectField(env, pkg, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, pkg), "data", "[B"), data);
}

static void writeFile(JNIEnv *env, jobject file, const char *buf, long len)
{
	jmethodID getPath = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, file), "getPath", "()Ljava/lang/String;");
	jstring path = (*env)->CallObjectMethod(env, file, getPath);
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(name, "wb");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (f != NULL) {
		fwrite(buf, 1, len, f);
		fclose(f);
	}
}

/* 读取文本、照片和指纹 (fp 可为 NULL)，toFile 时写入 File，否则写入 Pkg */
static jint readBase(JNIEnv *env, jobject text, jobject pic, jobject fp, int toFile)
{
	void (*put)(JNIEnv *, jobject, const char *, long) = toFile ? writeFile : setData;
	long len;
	char *card = readCard(&len);
	if (card == NULL) {
		return 0x41;
	}
	put(env, text, card, TEXT_LEN);
	put(env, pic, card + TEXT_LEN, BASE_LEN - TEXT_LEN);
	if (fp != NULL) {
		put(env, fp, card + BASE_LEN, len - BASE_LEN);
	}
	free(card);
	cardRead = 1;
	return 0x90;
}

static int cardThere(void)
{
	long len;
	char *card = readCard(&len);
	int there = card != NULL;
	free(card);
	return there;
}

JNIEXPORT jint JNICALL Java_com_MILAVIA_MILAVIA_Open(JNIEnv *env, jobject self)
{
	long len;
	char *samid = readFile("samid", &len);
	if (samid == NULL) {
		return 0x01;
	}
	free(samid);
	opened = 1;
	return 0x90;
}

JNIEXPORT jint JNICALL Java_com_MILAVIA_MILAVIA_Close(JNIEnv *env, jobject self)
{
	if (!opened) {
		return 0x01;
	}
	opened = 0;
	cardRead = 0;
	return 0x90;
}

JNIEXPORT jint JNICALL Java_com_MILAVIA_MILAVIA_ReadNewAppMsg(JNIEnv *env, jobject self, jobject msg)
{
	if (!opened) {
		return 0x01;
	}
	cardRead = cardRead && cardThere();
	return cardRead ? 0x91 : 0x41;
}

JNIEXPORT jint JNICALL Java_com_MILAVIA_MILAVIA_StartFindIDCard(JNIEnv *env, jobject self, jobject apdu)
{
	return cardThere() ? 0x9F : 0x80;
}

JNIEXPORT jint JNICALL Java_com_MILAVIA_MILAVIA_SelectIDCard(JNIEnv *env, jobject self, jobject apdu)
{
	return cardThere() ? 0x90 : 0x81;
}

JNIEXPORT jint JNICALL Java_com_MILAVIA_MILAVIA_ReadBaseMsg(JNIEnv *env, jobject self, jobject text, jobject pic)
{
	return readBase(env, text, pic, NULL, 0);
}

JNIEXPORT jint JNICALL Java_com_MILAVIA_MILAVIA_ReadBaseFPMsg(JNIEnv *env, jobject self, jobject text, jobject pic, jobject fp)
{
	return readBase(env, text, pic, fp, 0);
}

JNIEXPORT jint JNICALL Java_com_MILAVIA_MILAVIA_ReadBaseMsgToFile(JNIEnv *env, jobject self, jobject text, jobject pic)
{
	return readBase(env, text, pic, NULL, 1);
}

JNIEXPORT jint JNICALL Java_com_MILAVIA_MILAVIA_ReadBaseFPMsgToFile(JNIEnv *env, jobject self, jobject text, jobject pic, jobject fp)
{
	return readBase(env, text, pic, fp, 1);
}

JNIEXPORT jint JNICALL Java_com_MILAVIA_MILAVIA_GetSAMID(JNIEnv *env, jobject self, jobject samid)
{
	long len;
	char *buf = readFile("samid", &len);
	if (buf == NULL) {
		return 0x01;
	}
	setData(env, samid, buf, len);
	free(buf);
	return 0x90;
}

JNIEXPORT jint JNICALL Java_com_MILAVIA_MILAVIA_GetSAMIDToStr(JNIEnv *env, jobject self, jobject msg)
{
	return Java_com_MILAVIA_MILAVIA_GetSAMID(env, self, msg);
}
