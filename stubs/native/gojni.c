/*
 * Stand-in for libgojni, the talmeZa Go library behind talmeZa.TalmeZa and temp.tunnel, which is
 * not served: the natives the app calls, written in C. startserver serves SOCKS5 (no
 * authentication, CONNECT) until stopserver; checkconn checks a SOCKS5 greeting; startdns
 * forwards DNS over UDP until stopdns, to the upstream in VPN2SHARE_DNS_UPSTREAM when it is set.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int server_fd = -1;
static int dns_fd = -1;
static jobject protector;

JNIEXPORT void JNICALL Java_com_ixveto_vpn2share_temp_tunnel_run(JNIEnv *env, jclass cls, jobject ctx) {}

JNIEXPORT void JNICALL Java_talmeZa_TalmeZa__1init(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_talmeZa_TalmeZa_ring(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_talmeZa_TalmeZa_configurarinstancia(JNIEnv *env, jclass cls, jobject l) {
    pthread_mutex_lock(&lock);
    if (protector) (*env)->DeleteGlobalRef(env, protector);
    protector = l ? (*env)->NewGlobalRef(env, l) : NULL;
    pthread_mutex_unlock(&lock);
}

/* "host:port" into an IPv4 socket address. */
static int parse_addr(const char *text, struct sockaddr_in *sa) {
    char host[256];
    const char *colon = strrchr(text, ':');
    if (!colon || colon - text >= (long) sizeof host) return -1;
    memcpy(host, text, colon - text);
    host[colon - text] = 0;
    memset(sa, 0, sizeof *sa);
    sa->sin_family = AF_INET;
    sa->sin_port = htons(atoi(colon + 1));
    return inet_pton(AF_INET, host, &sa->sin_addr) == 1 ? 0 : -1;
}

static int read_full(int fd, unsigned char *buf, size_t n) {
    while (n > 0) {
        ssize_t r = read(fd, buf, n);
        if (r <= 0) return -1;
        buf += r;
        n -= r;
    }
    return 0;
}

static int write_full(int fd, const unsigned char *buf, size_t n) {
    while (n > 0) {
        ssize_t w = write(fd, buf, n);
        if (w <= 0) return -1;
        buf += w;
        n -= w;
    }
    return 0;
}

static void reply(int fd, unsigned char code) {
    unsigned char r[10] = {5, code, 0, 1};
    write_full(fd, r, sizeof r);
}

/* Copies both ways until one side closes. */
static void relay(int a, int b) {
    unsigned char buf[16384];
    struct pollfd p[2] = {{a, POLLIN, 0}, {b, POLLIN, 0}};
    while (poll(p, 2, -1) > 0) {
        for (int i = 0; i < 2; i++) {
            if (!p[i].revents) continue;
            ssize_t r = read(p[i].fd, buf, sizeof buf);
            if (r <= 0 || write_full(p[1 - i].fd, buf, r) < 0) return;
        }
    }
}

static void *socks_client(void *arg) {
    int c = (int) (intptr_t) arg, remote = -1;
    unsigned char b[262];
    char host[256], port[8];
    if (read_full(c, b, 2) < 0 || b[0] != 5 || read_full(c, b + 2, b[1]) < 0) goto done;
    if (!memchr(b + 2, 0, b[1])) {
        write_full(c, (const unsigned char *) "\x05\xff", 2);
        goto done;
    }
    if (write_full(c, (const unsigned char *) "\x05\x00", 2) < 0 || read_full(c, b, 4) < 0) goto done;
    if (b[1] != 1) {
        reply(c, 7);
        goto done;
    }
    if (b[3] == 1) {
        if (read_full(c, b, 4) < 0) goto done;
        inet_ntop(AF_INET, b, host, sizeof host);
    } else if (b[3] == 3) {
        if (read_full(c, b, 1) < 0 || read_full(c, (unsigned char *) host, b[0]) < 0) goto done;
        host[b[0]] = 0;
    } else if (b[3] == 4) {
        if (read_full(c, b, 16) < 0) goto done;
        inet_ntop(AF_INET6, b, host, sizeof host);
    } else {
        reply(c, 8);
        goto done;
    }
    if (read_full(c, b, 2) < 0) goto done;
    snprintf(port, sizeof port, "%d", b[0] << 8 | b[1]);
    struct addrinfo hints = {0}, *res, *ai;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) {
        reply(c, 4);
        goto done;
    }
    for (ai = res; ai; ai = ai->ai_next) {
        remote = socket(ai->ai_family, SOCK_STREAM, 0);
        if (remote >= 0 && connect(remote, ai->ai_addr, ai->ai_addrlen) == 0) break;
        if (remote >= 0) close(remote);
        remote = -1;
    }
    freeaddrinfo(res);
    if (remote < 0) {
        reply(c, 5);
        goto done;
    }
    reply(c, 0);
    relay(c, remote);
    close(remote);
done:
    close(c);
    return NULL;
}

/* Serves SOCKS5 on 0.0.0.0 at the port in config until stopserver. */
JNIEXPORT void JNICALL Java_talmeZa_TalmeZa_startserver(JNIEnv *env, jclass cls, jstring config) {
    const char *text = (*env)->GetStringUTFChars(env, config, NULL);
    const char *colon = strrchr(text, ':');
    struct sockaddr_in sa = {0};
    sa.sin_family = AF_INET;
    sa.sin_port = htons(atoi(colon ? colon + 1 : text));
    (*env)->ReleaseStringUTFChars(env, config, text);
    int fd = socket(AF_INET, SOCK_STREAM, 0), one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(fd, (struct sockaddr *) &sa, sizeof sa) < 0 || listen(fd, 64) < 0) {
        close(fd);
        return;
    }
    pthread_mutex_lock(&lock);
    server_fd = fd;
    pthread_mutex_unlock(&lock);
    for (;;) {
        int c = accept(fd, NULL, NULL);
        if (c < 0) {
            if (errno == EINTR) continue;
            break;
        }
        pthread_t t;
        if (pthread_create(&t, NULL, socks_client, (void *) (intptr_t) c) == 0) pthread_detach(t);
        else close(c);
    }
    close(fd);
}

JNIEXPORT void JNICALL Java_talmeZa_TalmeZa_stopserver(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (server_fd >= 0) shutdown(server_fd, SHUT_RDWR);
    server_fd = -1;
    pthread_mutex_unlock(&lock);
}

/* "" when a SOCKS5 server at host ("ip:port") answers the greeting, else the reason. */
JNIEXPORT jstring JNICALL Java_talmeZa_TalmeZa_checkconn(JNIEnv *env, jclass cls, jstring host,
                                                         jstring port, jstring pass, jboolean proxy) {
    const char *text = (*env)->GetStringUTFChars(env, host, NULL);
    struct sockaddr_in sa;
    const char *reason = "";
    unsigned char b[2];
    int ok = parse_addr(text, &sa) == 0;
    (*env)->ReleaseStringUTFChars(env, host, text);
    if (!ok) return (*env)->NewStringUTF(env, "invalid address");
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    struct timeval tv = {3, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    if (connect(fd, (struct sockaddr *) &sa, sizeof sa) < 0) {
        reason = errno == EINPROGRESS || errno == EAGAIN ? "connection timed out" : strerror(errno);
    } else if (write_full(fd, (const unsigned char *) "\x05\x01\x00", 3) < 0 || read_full(fd, b, 2) < 0) {
        reason = "no answer to the SOCKS5 greeting";
    } else if (b[0] != 5 || b[1] != 0) {
        reason = "not a SOCKS5 server without authentication";
    }
    close(fd);
    return (*env)->NewStringUTF(env, reason);
}

/* Forwards each DNS query on addr to the upstream and its answer back, until stopdns. */
JNIEXPORT void JNICALL Java_talmeZa_TalmeZa_startdns(JNIEnv *env, jclass cls, jstring addr, jstring doh,
                                                     jstring dns, jstring ids) {
    struct sockaddr_in listen_sa, upstream, client;
    const char *text = (*env)->GetStringUTFChars(env, addr, NULL);
    int ok = parse_addr(text, &listen_sa) == 0;
    (*env)->ReleaseStringUTFChars(env, addr, text);
    const char *setting = getenv("VPN2SHARE_DNS_UPSTREAM");
    text = (*env)->GetStringUTFChars(env, doh, NULL);
    ok = ok && parse_addr(setting ? setting : text, &upstream) == 0;
    (*env)->ReleaseStringUTFChars(env, doh, text);
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (!ok || bind(fd, (struct sockaddr *) &listen_sa, sizeof listen_sa) < 0) {
        close(fd);
        return;
    }
    pthread_mutex_lock(&lock);
    dns_fd = fd;
    pthread_mutex_unlock(&lock);
    unsigned char buf[4096];
    for (;;) {
        pthread_mutex_lock(&lock);
        int running = dns_fd == fd;
        pthread_mutex_unlock(&lock);
        if (!running) break;
        struct pollfd p = {fd, POLLIN, 0};
        if (poll(&p, 1, 200) <= 0) continue;
        socklen_t len = sizeof client;
        ssize_t n = recvfrom(fd, buf, sizeof buf, 0, (struct sockaddr *) &client, &len);
        if (n <= 0) continue;
        int up = socket(AF_INET, SOCK_DGRAM, 0);
        struct pollfd q = {up, POLLIN, 0};
        if (sendto(up, buf, n, 0, (struct sockaddr *) &upstream, sizeof upstream) == n && poll(&q, 1, 2000) > 0) {
            n = recv(up, buf, sizeof buf, 0);
            if (n > 0) sendto(fd, buf, n, 0, (struct sockaddr *) &client, len);
        }
        close(up);
    }
    close(fd);
}

JNIEXPORT void JNICALL Java_talmeZa_TalmeZa_stopdns(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    dns_fd = -1;
    pthread_mutex_unlock(&lock);
}
