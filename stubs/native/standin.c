/*
 * Stand-in for badvpn's tun2socks and udpgw executables (libtun2socks.so, libudp.so), which are
 * not served: it runs until killed and, given --listen-addr IP:PORT as udpgw is, listens there.
 */
#include <arpa/inet.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

int main(int argc, char **argv) {
    for (int i = 1; i + 1 < argc; i++) {
        char *colon = strrchr(argv[i + 1], ':');
        if (strcmp(argv[i], "--listen-addr") != 0 || !colon) continue;
        struct sockaddr_in sa = {0};
        sa.sin_family = AF_INET;
        sa.sin_port = htons(atoi(colon + 1));
        *colon = 0;
        inet_pton(AF_INET, argv[i + 1], &sa.sin_addr);
        int fd = socket(AF_INET, SOCK_STREAM, 0), one = 1;
        setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
        if (bind(fd, (struct sockaddr *) &sa, sizeof sa) < 0 || listen(fd, 16) < 0) return 1;
    }
    for (;;) pause();
}
