/*
 * The native library "sakasho": the body encoding of the protocol (Base64 of the bytes), the
 * request signature (SHA-256 over method, path and raw body, each of the first two followed by a
 * newline), the session id kept for the game engine, and the engine's receiving end for results.
 * The engine is a host that is not part of this project: its receiving end here writes each
 * delivery as one line to standard error (Java's System.err).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static char session_id[256];

/* ---- SHA-256 ---- */

typedef struct {
  uint32_t h[8];
  uint64_t length;
  unsigned char block[64];
  size_t used;
} sha256_ctx;

static const uint32_t K[64] = {
  0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
  0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
  0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
  0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
  0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
  0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
  0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
  0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROTR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(sha256_ctx *c, const unsigned char *p) {
  uint32_t w[64], a, b, d, e, f, g, h, cc, t1, t2;
  int i;
  for (i = 0; i < 16; i++) {
    w[i] = (uint32_t) p[i * 4] << 24 | (uint32_t) p[i * 4 + 1] << 16 | (uint32_t) p[i * 4 + 2] << 8 | p[i * 4 + 3];
  }
  for (i = 16; i < 64; i++) {
    uint32_t s0 = ROTR(w[i - 15], 7) ^ ROTR(w[i - 15], 18) ^ (w[i - 15] >> 3);
    uint32_t s1 = ROTR(w[i - 2], 17) ^ ROTR(w[i - 2], 19) ^ (w[i - 2] >> 10);
    w[i] = w[i - 16] + s0 + w[i - 7] + s1;
  }
  a = c->h[0]; b = c->h[1]; cc = c->h[2]; d = c->h[3];
  e = c->h[4]; f = c->h[5]; g = c->h[6]; h = c->h[7];
  for (i = 0; i < 64; i++) {
    t1 = h + (ROTR(e, 6) ^ ROTR(e, 11) ^ ROTR(e, 25)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
    t2 = (ROTR(a, 2) ^ ROTR(a, 13) ^ ROTR(a, 22)) + ((a & b) ^ (a & cc) ^ (b & cc));
    h = g; g = f; f = e; e = d + t1; d = cc; cc = b; b = a; a = t1 + t2;
  }
  c->h[0] += a; c->h[1] += b; c->h[2] += cc; c->h[3] += d;
  c->h[4] += e; c->h[5] += f; c->h[6] += g; c->h[7] += h;
}

static void sha256_init(sha256_ctx *c) {
  static const uint32_t init[8] = {
    0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
  };
  memcpy(c->h, init, sizeof(init));
  c->length = 0;
  c->used = 0;
}

static void sha256_update(sha256_ctx *c, const unsigned char *p, size_t n) {
  c->length += n;
  while (n > 0) {
    size_t take = 64 - c->used < n ? 64 - c->used : n;
    memcpy(c->block + c->used, p, take);
    c->used += take;
    p += take;
    n -= take;
    if (c->used == 64) {
      sha256_block(c, c->block);
      c->used = 0;
    }
  }
}

static void sha256_final(sha256_ctx *c, unsigned char out[32]) {
  uint64_t bits = c->length * 8;
  unsigned char pad = 0x80, zero = 0, len[8];
  int i;
  sha256_update(c, &pad, 1);
  while (c->used != 56) {
    sha256_update(c, &zero, 1);
  }
  for (i = 0; i < 8; i++) {
    len[i] = (unsigned char) (bits >> (56 - 8 * i));
  }
  sha256_update(c, len, 8);
  for (i = 0; i < 32; i++) {
    out[i] = (unsigned char) (c->h[i / 4] >> (24 - 8 * (i % 4)));
  }
}

/* ---- helpers ---- */

static jbyteArray to_java(JNIEnv *env, const unsigned char *p, size_t n) {
  jbyteArray result = (*env)->NewByteArray(env, (jsize) n);
  if (result != NULL) {
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) n, (const jbyte *) p);
  }
  return result;
}

static unsigned char *from_java(JNIEnv *env, jbyteArray array, size_t *n) {
  unsigned char *p;
  *n = array == NULL ? 0 : (size_t) (*env)->GetArrayLength(env, array);
  p = malloc(*n + 1);
  if (*n > 0) {
    (*env)->GetByteArrayRegion(env, array, 0, (jsize) *n, (jbyte *) p);
  }
  return p;
}

static int b64_value(unsigned char ch) {
  const char *at = ch == 0 ? NULL : strchr(B64, ch);
  return at == NULL ? -1 : (int) (at - B64);
}

/* ---- JNI ---- */

JNIEXPORT jboolean JNICALL
Java_jp_obtarel_sakasho_core_delegate_CookedResponseDelegate_initializeNative(JNIEnv *env, jclass cls) {
  return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL
Java_jp_obtarel_sakasho_core_http_CookedRequestBody_cookRequest(JNIEnv *env, jobject self, jbyteArray raw) {
  size_t n, i, o = 0;
  unsigned char *in = from_java(env, raw, &n);
  unsigned char *out = malloc((n + 2) / 3 * 4 + 1);
  jbyteArray result;
  for (i = 0; i < n; i += 3) {
    uint32_t v = (uint32_t) in[i] << 16 | (i + 1 < n ? (uint32_t) in[i + 1] << 8 : 0) | (i + 2 < n ? in[i + 2] : 0);
    out[o++] = B64[v >> 18 & 63];
    out[o++] = B64[v >> 12 & 63];
    out[o++] = i + 1 < n ? B64[v >> 6 & 63] : '=';
    out[o++] = i + 2 < n ? B64[v & 63] : '=';
  }
  result = to_java(env, out, o);
  free(in);
  free(out);
  return result;
}

JNIEXPORT jbyteArray JNICALL
Java_jp_obtarel_sakasho_core_delegate_CookedResponseDelegate_cookResponse(JNIEnv *env, jobject self, jbyteArray cooked) {
  size_t n, i, o = 0, pad = 0;
  unsigned char *in = from_java(env, cooked, &n);
  unsigned char *out = malloc(n / 4 * 3 + 3);
  uint32_t v = 0;
  int bad = n % 4 != 0;
  jbyteArray result = NULL;
  while (!bad && pad < 2 && pad < n && in[n - 1 - pad] == '=') {
    pad++;
  }
  for (i = 0; i < n && !bad; i++) {
    int d = i >= n - pad ? 0 : b64_value(in[i]);
    if (d < 0) {
      bad = 1;
      break;
    }
    v = v << 6 | (uint32_t) d;
    if (i % 4 == 3) {
      out[o++] = (unsigned char) (v >> 16);
      out[o++] = (unsigned char) (v >> 8);
      out[o++] = (unsigned char) v;
      v = 0;
    }
  }
  if (bad) {
    jclass ex = (*env)->FindClass(env, "jp/obtarel/sakasho/core/network/InvalidResponseException");
    if (ex != NULL) {
      (*env)->ThrowNew(env, ex, "Response body is not in the protocol's encoding");
    }
  } else {
    result = to_java(env, out, o - pad);
  }
  free(in);
  free(out);
  return result;
}

JNIEXPORT jbyteArray JNICALL
Java_jp_obtarel_sakasho_core_network_SakashoRequest_generateRequestSignature(JNIEnv *env, jobject self,
    jstring method, jstring path, jbyteArray body) {
  sha256_ctx c;
  unsigned char digest[32];
  size_t n;
  unsigned char *raw = from_java(env, body, &n);
  const char *m = method == NULL ? "" : (*env)->GetStringUTFChars(env, method, NULL);
  const char *p = path == NULL ? "" : (*env)->GetStringUTFChars(env, path, NULL);
  sha256_init(&c);
  sha256_update(&c, (const unsigned char *) m, strlen(m));
  sha256_update(&c, (const unsigned char *) "\n", 1);
  sha256_update(&c, (const unsigned char *) p, strlen(p));
  sha256_update(&c, (const unsigned char *) "\n", 1);
  sha256_update(&c, raw, n);
  sha256_final(&c, digest);
  if (method != NULL) (*env)->ReleaseStringUTFChars(env, method, m);
  if (path != NULL) (*env)->ReleaseStringUTFChars(env, path, p);
  free(raw);
  return to_java(env, digest, sizeof(digest));
}

static void deliver(JNIEnv *env, jint callbackId, const char *status, jstring message) {
  const char *text = message == NULL ? "null" : (*env)->GetStringUTFChars(env, message, NULL);
  size_t size = strlen(text) + strlen(status) + 64;
  char *line = malloc(size);
  jclass system = (*env)->FindClass(env, "java/lang/System");
  jobject err = (*env)->GetStaticObjectField(env, system,
      (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;"));
  jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err), "println", "(Ljava/lang/String;)V");
  snprintf(line, size, "sakasho engine: callback %d %s %s", (int) callbackId, status, text);
  (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
  free(line);
  if (message != NULL) (*env)->ReleaseStringUTFChars(env, message, text);
}

JNIEXPORT void JNICALL
Java_jp_obtarel_sakasho_core_delegate_PlatformDelegate_sendToPlatform__ILjava_lang_String_2(JNIEnv *env, jclass cls,
    jint callbackId, jstring message) {
  deliver(env, callbackId, "success", message);
}

JNIEXPORT void JNICALL
Java_jp_obtarel_sakasho_core_delegate_PlatformDelegate_sendToPlatform__IILjava_lang_String_2(JNIEnv *env, jclass cls,
    jint callbackId, jint statusCode, jstring message) {
  char status[32];
  snprintf(status, sizeof(status), "error %d", (int) statusCode);
  deliver(env, callbackId, status, message);
}

JNIEXPORT void JNICALL
Java_jp_obtarel_sakasho_core_aoitsuru_SakashoLogin_updateSessionId(JNIEnv *env, jclass cls, jstring sessionId) {
  const char *text = sessionId == NULL ? "" : (*env)->GetStringUTFChars(env, sessionId, NULL);
  snprintf(session_id, sizeof(session_id), "%s", text);
  if (sessionId != NULL) (*env)->ReleaseStringUTFChars(env, sessionId, text);
}
