/*
 * Stand-in for the maker's native library cogconfig_jni, which the configuration tool loads
 * (com.norbevia.crconfig.data.StartupProcessor) to find the system fonts directory.
 * Build: gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux"
 *            -o libcogconfig_jni.so cogconfig_jni.c
 * and put the library on java.library.path.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

JNIEXPORT jstring JNICALL
Java_com_norbevia_crconfig_data_StartupProcessor_00024SystemFontsDirectoryFinder_getSystemFontsDirectory(JNIEnv *env, jclass cls)
{
#ifdef _WIN32
	char path[1024];
	const char *windir = getenv("WINDIR");
	if (windir == NULL)
		return NULL;
	strncpy(path, windir, sizeof(path) - 7);
	path[sizeof(path) - 7] = '\0';
	strcat(path, "\\Fonts");
	return (*env)->NewStringUTF(env, path);
#else
	static const char *candidates[] = { "/usr/share/fonts", "/usr/X11R6/lib/X11/fonts", "/Library/Fonts", NULL };
	struct stat st;
	int i;
	for (i = 0; candidates[i] != NULL; i++)
	{
		if (stat(candidates[i], &st) == 0 && S_ISDIR(st.st_mode))
			return (*env)->NewStringUTF(env, candidates[i]);
	}
	return NULL;
#endif
}
