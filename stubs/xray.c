/* Stand-in for the Xray engine (libxray.so): opens the config and runs until the tun fd closes. */
#include <stdio.h>
#include <fcntl.h>
#include <unistd.h>

int xray_run(const char *config_path, int tun_fd) {
    FILE *config = fopen(config_path, "r");
    if (!config) return -1;
    fclose(config);
    while (fcntl(tun_fd, F_GETFD) != -1) usleep(10000);
    return 0;
}
