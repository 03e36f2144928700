/*
 * libplugins: the native side of com.garbevan.api.jni.Native (UDP datagram sockets, local
 * address, MAC address and symbolic links). Socket handles are the file descriptors; 0 means
 * "not opened".
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netinet/in.h>
#include <stdio.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <unistd.h>

static jfieldID gDataField;
static jfieldID gAddressField;
static jfieldID gPortField;
static jfieldID gLengthField;

static void throwIOException(JNIEnv *env, const char *what)
{
    char message[256];
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    snprintf(message, sizeof(message), "%s: %s", what, strerror(errno));
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

/* Looks up the fields of NativePacketStructure that RecvFrom fills. */
JNIEXPORT jboolean JNICALL Java_com_garbevan_api_jni_Native_NativeInitialize(JNIEnv *env, jclass clazz)
{
    jclass cls = (*env)->FindClass(env, "com/garbevan/api/jni/socket/NativePacketStructure");
    if (cls == NULL) {
        return JNI_FALSE;
    }
    gDataField = (*env)->GetFieldID(env, cls, "data", "[B");
    gAddressField = (*env)->GetFieldID(env, cls, "address", "[B");
    gPortField = (*env)->GetFieldID(env, cls, "port", "I");
    gLengthField = (*env)->GetFieldID(env, cls, "length", "I");
    return (gDataField && gAddressField && gPortField && gLengthField) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_CreateSymLinkJNI(JNIEnv *env, jclass clazz,
        jstring srcPath, jstring desPath)
{
    const char *src = (*env)->GetStringUTFChars(env, srcPath, NULL);
    const char *des = (*env)->GetStringUTFChars(env, desPath, NULL);
    int result = symlink(src, des);
    (*env)->ReleaseStringUTFChars(env, srcPath, src);
    (*env)->ReleaseStringUTFChars(env, desPath, des);
    return result;
}

/* The hardware address of the first interface that is up, has one and is not loopback, or null. */
JNIEXPORT jstring JNICALL Java_com_garbevan_api_jni_Native_GetMacAddress(JNIEnv *env, jclass clazz)
{
    struct if_nameindex *names = if_nameindex();
    struct if_nameindex *name;
    jstring result = NULL;
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (names == NULL || fd < 0) {
        if (names != NULL) if_freenameindex(names);
        if (fd >= 0) close(fd);
        return NULL;
    }
    for (name = names; name->if_index != 0 && result == NULL; name++) {
        struct ifreq req;
        unsigned char *mac;
        memset(&req, 0, sizeof(req));
        strncpy(req.ifr_name, name->if_name, IFNAMSIZ - 1);
        if (ioctl(fd, SIOCGIFFLAGS, &req) < 0 || !(req.ifr_flags & IFF_UP) || (req.ifr_flags & IFF_LOOPBACK)) {
            continue;
        }
        if (ioctl(fd, SIOCGIFHWADDR, &req) < 0) {
            continue;
        }
        mac = (unsigned char *) req.ifr_hwaddr.sa_data;
        if (mac[0] | mac[1] | mac[2] | mac[3] | mac[4] | mac[5]) {
            char text[18];
            snprintf(text, sizeof(text), "%02x:%02x:%02x:%02x:%02x:%02x",
                    mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
            result = (*env)->NewStringUTF(env, text);
        }
    }
    close(fd);
    if_freenameindex(names);
    return result;
}

JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_OpenDatagramSocket(JNIEnv *env, jclass clazz)
{
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    return fd < 0 ? 0 : fd;
}

static int localAddress(int sockID, struct sockaddr_in *addr)
{
    socklen_t len = sizeof(*addr);
    memset(addr, 0, sizeof(*addr));
    return getsockname(sockID, (struct sockaddr *) addr, &len);
}

JNIEXPORT jstring JNICALL Java_com_garbevan_api_jni_Native_GetLocalAddress(JNIEnv *env, jclass clazz, jint sockID)
{
    struct sockaddr_in addr;
    char text[INET_ADDRSTRLEN];
    if (localAddress(sockID, &addr) < 0 || inet_ntop(AF_INET, &addr.sin_addr, text, sizeof(text)) == NULL) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_GetLocalPort(JNIEnv *env, jclass clazz, jint sockID)
{
    struct sockaddr_in addr;
    if (localAddress(sockID, &addr) < 0) {
        return -1;
    }
    return ntohs(addr.sin_port);
}

/* bindAddress holds the address in its dotted text form (not NUL-terminated). */
JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_Bind(JNIEnv *env, jclass clazz,
        jbyteArray bindAddress, jint port, jint sockID)
{
    char text[INET_ADDRSTRLEN];
    struct sockaddr_in addr;
    jsize len = (*env)->GetArrayLength(env, bindAddress);
    if (len >= (jsize) sizeof(text)) {
        return -1;
    }
    (*env)->GetByteArrayRegion(env, bindAddress, 0, len, (jbyte *) text);
    text[len] = '\0';
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) port);
    if (inet_pton(AF_INET, text, &addr.sin_addr) != 1) {
        return -1;
    }
    return bind(sockID, (struct sockaddr *) &addr, sizeof(addr));
}

/* targetAddress holds the four raw bytes of the IPv4 address. Returns the bytes sent or -1. */
JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_SendTo(JNIEnv *env, jclass clazz, jint ttl,
        jbyteArray targetAddress, jint port, jbyteArray data, jint length, jint sockID)
{
    struct sockaddr_in addr;
    int value = ttl;
    jbyte *bytes;
    ssize_t sent;
    if ((*env)->GetArrayLength(env, targetAddress) != 4 || length < 0
            || length > (*env)->GetArrayLength(env, data)) {
        return -1;
    }
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) port);
    (*env)->GetByteArrayRegion(env, targetAddress, 0, 4, (jbyte *) &addr.sin_addr.s_addr);
    setsockopt(sockID, IPPROTO_IP, IP_TTL, &value, sizeof(value));
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    sent = sendto(sockID, bytes, (size_t) length, 0, (struct sockaddr *) &addr, sizeof(addr));
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return (jint) sent;
}

/*
 * Blocks until a datagram arrives, writes it into ret.data (cut to its length) and sets
 * ret.address (four raw bytes), ret.port and ret.length. A failure throws IOException.
 */
JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_RecvFrom(JNIEnv *env, jclass clazz, jobject ret, jint sockID)
{
    jbyteArray data = (jbyteArray) (*env)->GetObjectField(env, ret, gDataField);
    jsize capacity = (*env)->GetArrayLength(env, data);
    char buffer[65536];
    struct sockaddr_in from;
    socklen_t fromLen;
    ssize_t received;
    jbyteArray address;
    do {
        fromLen = sizeof(from);
        received = recvfrom(sockID, buffer, sizeof(buffer), 0, (struct sockaddr *) &from, &fromLen);
    } while (received < 0 && errno == EINTR);
    if (received < 0) {
        throwIOException(env, "recvfrom");
        return -1;
    }
    if (received > capacity) {
        received = capacity;
    }
    (*env)->SetByteArrayRegion(env, data, 0, (jsize) received, (jbyte *) buffer);
    address = (*env)->NewByteArray(env, 4);
    (*env)->SetByteArrayRegion(env, address, 0, 4, (jbyte *) &from.sin_addr.s_addr);
    (*env)->SetObjectField(env, ret, gAddressField, address);
    (*env)->SetIntField(env, ret, gPortField, ntohs(from.sin_port));
    (*env)->SetIntField(env, ret, gLengthField, (jint) received);
    return (jint) received;
}

JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_Close(JNIEnv *env, jclass clazz, jint sockID)
{
    return close(sockID);
}
