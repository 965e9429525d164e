/* Stand-in for the Xray engine (libxray.so): checks only that the config can be opened. */
#include <stdio.h>

int xray_run(const char *config_path, int tun_fd) {
    FILE *config = fopen(config_path, "r");
    if (!config) return -1;
    fclose(config);
    return 0;
}
