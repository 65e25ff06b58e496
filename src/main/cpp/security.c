/* SecurityGuard's native check: is a debugger or tracer attached to this process? */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jboolean JNICALL
Java_tv_norvovan_box_mobile_security_SecurityGuard_nativeCheckDebug(JNIEnv *env, jclass clazz) {
    FILE *f = fopen("/proc/self/status", "r");
    if (f == NULL) return JNI_FALSE;
    char line[256];
    int tracer = 0;
    while (fgets(line, sizeof line, f) != NULL) {
        if (strncmp(line, "TracerPid:", 10) == 0) {
            tracer = atoi(line + 10);
            break;
        }
    }
    fclose(f);
    return tracer != 0 ? JNI_TRUE : JNI_FALSE;
}
