// libxmap.so: the native side of XMapAes, XMapTransCrypt (AES-CBC through OpenSSL) and XMapLan
// (a TCP client whose packets are a 4-byte little-endian length and the payload).
#include <jni.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>
#include <chrono>
#include <cstring>
#include <deque>
#include <mutex>
#include <vector>

typedef std::vector<unsigned char> Bytes;

static Bytes toBytes(JNIEnv *env, jbyteArray a) {
	Bytes b(env->GetArrayLength(a));
	env->GetByteArrayRegion(a, 0, b.size(), (jbyte *)b.data());
	return b;
}

static jbyteArray toArray(JNIEnv *env, const unsigned char *p, size_t n) {
	jbyteArray a = env->NewByteArray(n);
	env->SetByteArrayRegion(a, 0, n, (const jbyte *)p);
	return a;
}

// AES-CBC with PKCS#7 padding. The key is the string's UTF-8 bytes, zero-padded to 16, 24 or 32
// bytes. With ivFront, encrypt puts a random IV before the ciphertext and decrypt reads it from
// there; else the IV is zero. Returns null for data that does not decrypt.
static jbyteArray aes(JNIEnv *env, jstring jkey, jbyteArray jdata, bool enc, bool ivFront) {
	if (!jkey || !jdata)
		return NULL;
	jclass str = env->FindClass("java/lang/String");
	jmethodID getBytes = env->GetMethodID(str, "getBytes", "(Ljava/lang/String;)[B");
	Bytes k = toBytes(env, (jbyteArray)env->CallObjectMethod(jkey, getBytes, env->NewStringUTF("UTF-8")));
	size_t klen = k.size() <= 16 ? 16 : k.size() <= 24 ? 24 : 32;
	k.resize(klen, 0);
	const EVP_CIPHER *cipher = klen == 16 ? EVP_aes_128_cbc() : klen == 24 ? EVP_aes_192_cbc() : EVP_aes_256_cbc();

	Bytes in = toBytes(env, jdata), out, iv(16, 0);
	size_t off = 0;
	if (enc && ivFront) {
		RAND_bytes(iv.data(), 16);
		out = iv;
	} else if (!enc) {
		if (ivFront) {
			if (in.size() < 16)
				return NULL;
			iv.assign(in.begin(), in.begin() + 16);
			off = 16;
		}
		if (in.size() == off || (in.size() - off) % 16)
			return NULL;
	}
	size_t head = out.size();
	out.resize(head + in.size() - off + 16);
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	int n1 = 0, n2 = 0;
	bool ok = EVP_CipherInit_ex(ctx, cipher, NULL, k.data(), iv.data(), enc ? 1 : 0) &&
	          EVP_CipherUpdate(ctx, out.data() + head, &n1, in.data() + off, in.size() - off) &&
	          EVP_CipherFinal_ex(ctx, out.data() + head + n1, &n2);
	EVP_CIPHER_CTX_free(ctx);
	return ok ? toArray(env, out.data(), head + n1 + n2) : NULL;
}

extern "C" {

JNIEXPORT jbyteArray JNICALL Java_android_zh_libxmap_ext_XMapAes_encrypt(JNIEnv *env, jobject, jstring key, jbyteArray data) {
	return aes(env, key, data, true, false);
}

JNIEXPORT jbyteArray JNICALL Java_android_zh_libxmap_ext_XMapAes_decrypt(JNIEnv *env, jobject, jstring key, jbyteArray data) {
	return aes(env, key, data, false, false);
}

JNIEXPORT jbyteArray JNICALL Java_android_zh_libxmap_ext_XMapTransCrypt_encrypt(JNIEnv *env, jobject, jstring key, jbyteArray data) {
	return aes(env, key, data, true, true);
}

JNIEXPORT jbyteArray JNICALL Java_android_zh_libxmap_ext_XMapTransCrypt_decrypt(JNIEnv *env, jobject, jstring key, jbyteArray data) {
	return aes(env, key, data, false, true);
}

}

// XMapLan: one state per Java object, found in a table with IsSameObject.
enum { IDLE, CONNECTING, CONNECTED, FAILED };

struct Lan {
	jobject obj;
	std::mutex m;
	int fd = -1, state = IDLE, cap = 8192, rcvbuf = 0;
	std::chrono::steady_clock::time_point started;
	Bytes buf = Bytes(4 + 8192);
	size_t have = 0;
	std::deque<Bytes> packets;

	void close() {
		if (fd >= 0)
			::close(fd);
		fd = -1;
		state = IDLE;
		have = 0;
	}
};

static std::mutex tableLock;
static std::vector<Lan *> table;

static Lan *lan(JNIEnv *env, jobject self, bool remove = false) {
	std::lock_guard<std::mutex> g(tableLock);
	for (size_t i = 0; i < table.size(); i++) {
		if (env->IsSameObject(table[i]->obj, self)) {
			Lan *l = table[i];
			if (remove)
				table.erase(table.begin() + i);
			return l;
		}
	}
	if (remove)
		return NULL;
	Lan *l = new Lan();
	l->obj = env->NewGlobalRef(self);
	table.push_back(l);
	return l;
}

static jobject event(JNIEnv *env, const char *name) {
	jclass c = env->FindClass("android/zh/libxmap/lan/EzhNetEvent");
	return env->GetStaticObjectField(c, env->GetStaticFieldID(c, name, "Landroid/zh/libxmap/lan/EzhNetEvent;"));
}

extern "C" {

JNIEXPORT void JNICALL Java_android_zh_libxmap_lan_XMapLan_Init(JNIEnv *env, jobject self, jint size) {
	Lan *l = lan(env, self);
	std::lock_guard<std::mutex> g(l->m);
	l->cap = size;
	l->buf.assign(4 + size, 0);
	l->have = 0;
}

JNIEXPORT void JNICALL Java_android_zh_libxmap_lan_XMapLan_SetBigSockCache(JNIEnv *env, jobject self, jint size) {
	Lan *l = lan(env, self);
	std::lock_guard<std::mutex> g(l->m);
	l->rcvbuf = size;
	if (l->fd >= 0)
		setsockopt(l->fd, SOL_SOCKET, SO_RCVBUF, &size, sizeof size);
}

JNIEXPORT void JNICALL Java_android_zh_libxmap_lan_XMapLan_Connect(JNIEnv *env, jobject self, jstring ip, jint port) {
	Lan *l = lan(env, self);
	std::lock_guard<std::mutex> g(l->m);
	l->close();
	l->packets.clear();
	l->state = FAILED;
	l->started = std::chrono::steady_clock::now();
	const char *host = env->GetStringUTFChars(ip, NULL);
	addrinfo hints = {}, *res = NULL;
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_STREAM;
	int err = getaddrinfo(host, NULL, &hints, &res);
	env->ReleaseStringUTFChars(ip, host);
	if (err)
		return;
	sockaddr_in addr = *(sockaddr_in *)res->ai_addr;
	freeaddrinfo(res);
	addr.sin_port = htons(port);
	l->fd = socket(AF_INET, SOCK_STREAM, 0);
	if (l->fd < 0)
		return;
	fcntl(l->fd, F_SETFL, fcntl(l->fd, F_GETFL) | O_NONBLOCK);
	if (l->rcvbuf > 0)
		setsockopt(l->fd, SOL_SOCKET, SO_RCVBUF, &l->rcvbuf, sizeof l->rcvbuf);
	if (connect(l->fd, (sockaddr *)&addr, sizeof addr) == 0 || errno == EINPROGRESS)
		l->state = CONNECTING;
}

JNIEXPORT jobject JNICALL Java_android_zh_libxmap_lan_XMapLan_StateThread(JNIEnv *env, jobject self) {
	Lan *l = lan(env, self);
	std::unique_lock<std::mutex> g(l->m);
	int state = l->state, fd = l->fd;
	if (state == FAILED) {
		l->close();
		return event(env, "ezhNetEventConnectTimeout");
	}
	if (state == IDLE) {
		g.unlock();
		usleep(100000);
		return event(env, "ezhNetNoEvent");
	}
	long left = 5000 - std::chrono::duration_cast<std::chrono::milliseconds>(std::chrono::steady_clock::now() - l->started).count();
	g.unlock();
	pollfd p = {fd, (short)(state == CONNECTING ? POLLOUT : POLLIN), 0};
	int ready = poll(&p, 1, state == CONNECTING && left < 100 ? (left > 0 ? left : 0) : 100);
	g.lock();
	if (l->fd != fd || l->state != state)
		return event(env, "ezhNetNoEvent");
	if (state == CONNECTING) {
		int soerr = 0;
		socklen_t len = sizeof soerr;
		if (ready > 0 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &soerr, &len) == 0 && soerr == 0) {
			l->state = CONNECTED;
			return event(env, "ezhNetEventConnected");
		}
		if (ready > 0 || left <= 100) {
			l->close();
			return event(env, "ezhNetEventConnectTimeout");
		}
		return event(env, "ezhNetNoEvent");
	}
	if (ready <= 0)
		return event(env, "ezhNetNoEvent");
	ssize_t n = recv(fd, l->buf.data() + l->have, l->buf.size() - l->have, 0);
	if (n < 0 && (errno == EAGAIN || errno == EINTR))
		return event(env, "ezhNetNoEvent");
	if (n <= 0) {
		l->close();
		return event(env, "ezhNetEventDisconnect");
	}
	l->have += n;
	unsigned char *b = l->buf.data();
	size_t start = 0;
	while (l->have - start >= 4) {
		uint32_t len = b[start] | b[start + 1] << 8 | b[start + 2] << 16 | (uint32_t)b[start + 3] << 24;
		if (len > (uint32_t)l->cap) {
			l->close();
			return event(env, "ezhNetEventDisconnect");
		}
		if (l->have - start < 4 + len)
			break;
		l->packets.push_back(Bytes(b + start + 4, b + start + 4 + len));
		start += 4 + len;
	}
	memmove(b, b + start, l->have - start);
	l->have -= start;
	return event(env, "ezhNetNoEvent");
}

JNIEXPORT jboolean JNICALL Java_android_zh_libxmap_lan_XMapLan_send(JNIEnv *env, jobject self, jbyteArray pbuff, jint len) {
	Lan *l = lan(env, self);
	if (!pbuff || len < 0 || len > env->GetArrayLength(pbuff))
		return JNI_FALSE;
	Bytes out(4 + len);
	out[0] = len, out[1] = len >> 8, out[2] = len >> 16, out[3] = len >> 24;
	env->GetByteArrayRegion(pbuff, 0, len, (jbyte *)out.data() + 4);
	std::lock_guard<std::mutex> g(l->m);
	if (l->state != CONNECTED)
		return JNI_FALSE;
	for (size_t sent = 0; sent < out.size();) {
		ssize_t n = ::send(l->fd, out.data() + sent, out.size() - sent, MSG_NOSIGNAL);
		if (n > 0) {
			sent += n;
			continue;
		}
		pollfd p = {l->fd, POLLOUT, 0};
		if (n < 0 && (errno == EAGAIN || errno == EINTR) && poll(&p, 1, 5000) > 0)
			continue;
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL Java_android_zh_libxmap_lan_XMapLan_ReadData(JNIEnv *env, jobject self) {
	Lan *l = lan(env, self);
	std::lock_guard<std::mutex> g(l->m);
	if (l->packets.empty())
		return NULL;
	Bytes p = l->packets.front();
	l->packets.pop_front();
	return toArray(env, p.data(), p.size());
}

JNIEXPORT void JNICALL Java_android_zh_libxmap_lan_XMapLan_destory(JNIEnv *env, jobject self) {
	Lan *l = lan(env, self, true);
	if (!l)
		return;
	{
		std::lock_guard<std::mutex> g(l->m);
		l->close();
	}
	env->DeleteGlobalRef(l->obj);
	delete l;
}

}
