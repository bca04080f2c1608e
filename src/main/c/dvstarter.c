/* dvstarter: the native half of the DataViewer launcher. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The whole application archive, read from the file that DV_JAR names. */
JNIEXPORT jbyteArray JNICALL Java_DataViewer_getJarFileName(JNIEnv *env, jobject self)
{
	const char *path = getenv("DV_JAR");
	FILE *fp = path ? fopen(path, "rb") : NULL;
	jbyteArray result = NULL;
	char *buf;
	long size;

	if (fp != NULL)
	{
		fseek(fp, 0, SEEK_END);
		size = ftell(fp);
		rewind(fp);
		buf = malloc(size > 0 ? size : 1);
		if (buf != NULL && fread(buf, 1, size, fp) == (size_t) size)
		{
			result = (*env)->NewByteArray(env, size);
			if (result != NULL)
				(*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) buf);
		}
		free(buf);
		fclose(fp);
	}
	if (result == NULL && !(*env)->ExceptionCheck(env))
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/FileNotFoundException"),
			path ? path : "DV_JAR is not set");
	return result;
}

/* Defines the class with this loader; JNI takes the name as eyelink/Foo. */
JNIEXPORT jclass JNICALL Java_DataViewer_byteToClass(JNIEnv *env, jobject self, jbyteArray data, jstring classname)
{
	const char *name = (*env)->GetStringUTFChars(env, classname, NULL);
	char *internal = strdup(name);
	char *p;
	jsize len = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	jclass result;

	for (p = internal; *p; ++p)
		if (*p == '.')
			*p = '/';
	result = (*env)->DefineClass(env, internal, self, bytes, len);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	(*env)->ReleaseStringUTFChars(env, classname, name);
	free(internal);
	return result;
}

/* Starts the Main-Class of the archive's manifest through a new DataViewer loader. */
JNIEXPORT void JNICALL Java_DataViewer_runDV(JNIEnv *env, jclass cls, jobjectArray args)
{
	jobject loader, in, manifest, attributes;
	jstring mainName;
	jclass mfClass, mainClass;
	jmethodID mainMethod;
	const char *name;

	loader = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	if ((*env)->ExceptionCheck(env)) return;
	in = (*env)->CallObjectMethod(env, loader,
		(*env)->GetMethodID(env, cls, "getResourceAsStream", "(Ljava/lang/String;)Ljava/io/InputStream;"),
		(*env)->NewStringUTF(env, "META-INF/MANIFEST.MF"));
	if ((*env)->ExceptionCheck(env)) return;
	mfClass = (*env)->FindClass(env, "java/util/jar/Manifest");
	manifest = (*env)->NewObject(env, mfClass,
		(*env)->GetMethodID(env, mfClass, "<init>", "(Ljava/io/InputStream;)V"), in);
	if ((*env)->ExceptionCheck(env)) return;
	attributes = (*env)->CallObjectMethod(env, manifest,
		(*env)->GetMethodID(env, mfClass, "getMainAttributes", "()Ljava/util/jar/Attributes;"));
	mainName = (*env)->CallObjectMethod(env, attributes,
		(*env)->GetMethodID(env, (*env)->GetObjectClass(env, attributes), "getValue", "(Ljava/lang/String;)Ljava/lang/String;"),
		(*env)->NewStringUTF(env, "Main-Class"));
	if ((*env)->ExceptionCheck(env)) return;
	mainClass = (*env)->CallObjectMethod(env, loader,
		(*env)->GetMethodID(env, cls, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"), mainName);
	if ((*env)->ExceptionCheck(env)) return;
	if (mainClass == NULL)
	{
		name = (*env)->GetStringUTFChars(env, mainName, NULL);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/ClassNotFoundException"), name);
		(*env)->ReleaseStringUTFChars(env, mainName, name);
		return;
	}
	mainMethod = (*env)->GetStaticMethodID(env, mainClass, "main", "([Ljava/lang/String;)V");
	if (mainMethod != NULL)
		(*env)->CallStaticVoidMethod(env, mainClass, mainMethod, args);
}
