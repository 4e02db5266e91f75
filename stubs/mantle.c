// Stand-in for gomobile's native library libgojni.so. The fabric, the router that domains join,
// runs in this process, so the Domains of one JVM reach each other.
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNI(function, ...) (*env)->function(env, __VA_ARGS__)
#define NATIVE(type, name, ...) JNIEXPORT type JNICALL Java_go_mantle_Mantle_##name(JNIEnv *env, __VA_ARGS__)
// One macro for each JNI signature shape; VOID(n, name) takes n strings, a, b, c, d, e, f.
#define DOMAIN(type, name, ...) NATIVE(type, 00024Domain_##name, jobject self, ##__VA_ARGS__)
#define VOID(n, name) DOMAIN(void, name, STRINGS##n)
#define STRINGS2 jstring a, jstring b
#define STRINGS3 STRINGS2, jstring c
#define STRINGS4 STRINGS3, jstring d
#define STRINGS5 STRINGS4, jstring e
#define STRINGS6 STRINGS5, jstring f
#define SET(name, statement) NATIVE(void, name, jclass class) { lock(); statement; done(); }
#define LOG(name, at) NATIVE(void, name, jclass class, jstring a) { lock(); say(at, #name, str(env, a)); done(); }

enum { OFF, APP, ERR, WARN, INFO, DEBUG };
enum { STRICT, LOOSE, UNCHECKED };
static int level = WARN, cumin = LOOSE, ndomains;
static char *fabric, *registrar;
// conn: the number of the connection's first Domain.
static struct domain { char *name; int conn; } *domains;
// The messages that no Receive took yet, oldest first.
static struct message { int conn; char *text; struct message *next; } *inbox;
static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t posted = PTHREAD_COND_INITIALIZER;
// What this thread's call copied or formatted (TEXT), freed by done().
static __thread char *held[8];
static __thread int nheld;
#define TEXT(...) (asprintf(&held[nheld], __VA_ARGS__), held[nheld++])

static void lock(void) { pthread_mutex_lock(&mutex); }

static void done(void) {
  while (nheld) free(held[--nheld]);
  pthread_mutex_unlock(&mutex);
}

static char *str(JNIEnv *env, jstring s) {
  const char *chars = JNI(GetStringUTFChars, s, NULL);
  held[nheld] = strdup(chars);
  JNI(ReleaseStringUTFChars, s, chars);
  return held[nheld++];
}

static void say(int at, const char *name, const char *message) {
  if (at <= level) fprintf(stderr, "%s: %s\n", name, message);
}

static void post(int conn, const char *text) {
  struct message **p = &inbox;
  while (*p) p = &(*p)->next;
  *p = malloc(sizeof **p);
  **p = (struct message){conn, strdup(text)};
  pthread_cond_broadcast(&posted);
}

// The Domain that self's Seq.Ref numbers; takes the lock.
static struct domain enter(JNIEnv *env, jobject self) {
  jobject ref = JNI(GetObjectField, self, JNI(GetFieldID, JNI(GetObjectClass, self), "ref", "Lgo/Seq$Ref;"));
  int number = JNI(GetIntField, ref, JNI(GetFieldID, JNI(GetObjectClass, ref), "refnum", "I"));
  lock();
  return domains[number];
}

// Makes the next Domain, on connection conn or, when conn is -1, on a new one; then done().
static jobject domain(JNIEnv *env, const char *name, int conn) {
  jclass ref = JNI(FindClass, "go/Seq$Ref"), type = JNI(FindClass, "go/mantle/Mantle$Domain");
  int number = ndomains++;
  domains = realloc(domains, ndomains * sizeof *domains);
  domains[number] = (struct domain){strdup(name), conn < 0 ? number : conn};
  done();
  return JNI(NewObject, type, JNI(GetMethodID, type, "<init>", "(Lgo/Seq$Ref;)V"),
      JNI(NewObject, ref, JNI(GetMethodID, ref, "<init>", "(I)V"), number));
}

NATIVE(void, init, jclass class) {}
LOG(Application, APP)
LOG(Error, ERR)
LOG(Warn, WARN)
LOG(Info, INFO)
LOG(Debug, DEBUG)
SET(SetCuminStrict, cumin = STRICT)
SET(SetCuminLoose, cumin = LOOSE)
SET(SetCuminOff, cumin = UNCHECKED)
SET(SetFabricLocal, fabric = "local")
SET(SetFabricDev, fabric = "dev")
SET(SetFabricSandbox, fabric = "sandbox")
SET(SetFabricProduction, fabric = "production")
SET(SetLogLevelOff, level = OFF)
SET(SetLogLevelApp, level = APP)
SET(SetLogLevelErr, level = ERR)
SET(SetLogLevelWarn, level = WARN)
SET(SetLogLevelInfo, level = INFO)
SET(SetLogLevelDebug, level = DEBUG)
NATIVE(void, SetFabric, jclass class, jstring a) { lock(); fabric = strdup(str(env, a)); done(); }
NATIVE(void, SetRegistrar, jclass class, jstring a) { lock(); registrar = strdup(str(env, a)); done(); }
NATIVE(jobject, NewDomain, jclass class, jstring a) { return lock(), domain(env, str(env, a), -1); }

DOMAIN(jobject, Subdomain, jstring a) {
  struct domain dom = enter(env, self);
  char *id = str(env, a);
  return domain(env, TEXT("%s.%s", dom.name, id), dom.conn);
}

DOMAIN(jobject, LinkDomain, jstring a) { return domain(env, str(env, a), enter(env, self).conn); }

DOMAIN(jstring, Receive) {
  struct domain dom = enter(env, self);
  struct message **p = &inbox, *m;
  while (!*p || (*p)->conn != dom.conn)
    if (*p) p = &(*p)->next;
    else pthread_cond_wait(&posted, &mutex), p = &inbox;
  m = *p;
  *p = m->next;
  jstring text = JNI(NewStringUTF, m->text);
  free(m->text);
  free(m);
  done();
  return text;
}

DOMAIN(void, Leave) {
  post(enter(env, self).conn, "[6,{},\"wamp.close.normal\"]");
  done();
}

VOID(2, Join) {
  struct domain dom = enter(env, self);
  char *realm = str(env, a), *details = str(env, b);
  if (fabric) {
    post(dom.conn, TEXT("[2,%d,%s]", dom.conn, details));
    say(INFO, "Info", TEXT("joined %s on %s", realm, fabric));
  } else {
    post(dom.conn, "[3,{},\"wamp.error.no_fabric\"]");
  }
  done();
}

// Accounts, pub/sub and calls are not in this stand-in: these do nothing.
VOID(4, MentleLoginDomain) {}
VOID(6, MentleRegisterDomain) {}
VOID(5, Subscribe) {}
VOID(3, Unsubscribe) {}
VOID(4, Publish) {}
VOID(5, Register) {}
VOID(3, Unregister) {}
VOID(4, Call) {}
VOID(2, CallExpects) {}
VOID(2, Yield) {}
VOID(3, YieldError) {}
