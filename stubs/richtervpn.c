/* Stand-in for the JNI bridge (librichtervpn.so): hands config path and tun fd on to libxray. */
#include <jni.h>

int xray_run(const char *config_path, int tun_fd);

JNIEXPORT jint JNICALL Java_com_zenlalin_vpn_RichterVpnService_runXray(JNIEnv *env, jobject self, jstring path, jint fd) {
    const char *configPath = (*env)->GetStringUTFChars(env, path, NULL);
    jint result = xray_run(configPath, fd);
    (*env)->ReleaseStringUTFChars(env, path, configPath);
    return result;
}
