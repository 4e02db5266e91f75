// Stand-in for gomobile's native library libgojni.so. The fabric, the router that Domains join,
// and the registrar, its sign-in service, run in this process, one thread at a time. Nothing is
// freed; arrays of 999 hold the Domains' names, the inbox and the endpoints.
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define JNI(function, ...) (*env)->function(env, __VA_ARGS__)
#define NATIVE(type, name, ...) JNIEXPORT type JNICALL Java_go_mantle_Mantle_##name(JNIEnv *env, __VA_ARGS__)
#define DOMAIN(type, name, ...) NATIVE(type, 00024Domain_##name, jobject self, ##__VA_ARGS__)
// VOID(n, name): a Domain method of n strings, a to f.
#define VOID(n, name) DOMAIN(void, name, STRINGS##n)
#define STRINGS2 jstring a, jstring b
#define STRINGS3 STRINGS2, jstring c
#define STRINGS4 STRINGS3, jstring d
#define STRINGS5 STRINGS4, jstring e
#define STRINGS6 STRINGS5, jstring f
#define SET(name, statement) NATIVE(void, name, jclass class) { statement; }
#define LEVEL(name) SET(SetLogLevel##name, level = name)
#define LOG(name, at) NATIVE(void, name, jclass class, jstring a) { say(at, #name, S(a)); }
#define S(string) (char *)JNI(GetStringUTFChars, string, NULL)
#define TEXT(...) ({ char *text; asprintf(&text, __VA_ARGS__); text; })
#define UNDER(uri) TEXT("%s.%s", names[JNI(GetIntField, self, JNI(GetFieldID, JNI(GetObjectClass, self), "refnum", "I"))], S(uri))

enum { Off, App, Err, Warn, Info, Debug };
enum { Loose = 1, Strict }; // cumin is Off, Loose or Strict
static int level = Warn, cumin = Loose, domains, sessions, posted, taken, endpoints;
static char *fabric, *registrar, *names[999], *inbox[999];
// Subscriptions ('s', subID, routed uri), registrations ('r', routed uri, registerID) and
// expectations ('e', callID, expected result); an ended one has kind 0.
static struct endpoint { int kind; char *key, *value; } endpoint[999], none;

static void say(int at, char *name, char *message) {
  if (at <= level) fprintf(stderr, "%s: %s\n", name, message);
}

static void post(char *message) { inbox[posted++] = message; }

static jobject domain(JNIEnv *env, char *name) {
  jclass ref = JNI(FindClass, "go/Seq$Ref"), type = JNI(FindClass, "go/mantle/Mantle$Domain");
  names[domains] = name;
  return JNI(NewObject, type, JNI(GetMethodID, type, "<init>", "(Lgo/Seq$Ref;)V"),
      JNI(NewObject, ref, JNI(GetMethodID, ref, "<init>", "(I)V"), domains++));
}

static struct endpoint *find(int kind, char *key) {
  for (int i = 0; i < endpoints; i++)
    if (endpoint[i].kind == kind && !strcmp(endpoint[i].key, key)) return &endpoint[i];
  return &none;
}

static void join(char *realm, char *details) {
  if (fabric) {
    post(TEXT("[2,%d,%s]", ++sessions, details));
    say(Info, "Info", TEXT("joined %s on %s", realm, fabric));
  } else {
    post("[3,{},\"wamp.error.no_fabric\"]");
  }
}

static void account(char *realm, char *account) {
  if (registrar) join(realm, TEXT("{\"authid\":\"%s\",\"authprovider\":\"%s\"}", account, registrar));
  else post("[3,{},\"wamp.error.no_registrar\"]");
}

NATIVE(void, init, jclass class) {}
LOG(Application, App)
LOG(Error, Err)
LOG(Warn, Warn)
LOG(Info, Info)
LOG(Debug, Debug)
LEVEL(Off)
LEVEL(App)
LEVEL(Err)
LEVEL(Warn)
LEVEL(Info)
LEVEL(Debug)
SET(SetCuminStrict, cumin = Strict)
SET(SetCuminLoose, cumin = Loose)
SET(SetCuminOff, cumin = Off)
SET(SetFabricLocal, fabric = "local")
SET(SetFabricDev, fabric = "dev")
SET(SetFabricSandbox, fabric = "sandbox")
SET(SetFabricProduction, fabric = "production")
NATIVE(void, SetFabric, jclass class, jstring a) { fabric = S(a); }
NATIVE(void, SetRegistrar, jclass class, jstring a) { registrar = S(a); }
NATIVE(jobject, NewDomain, jclass class, jstring a) { return domain(env, S(a)); }
DOMAIN(jobject, Subdomain, jstring a) { return domain(env, UNDER(a)); }
DOMAIN(jobject, LinkDomain, jstring a) { return domain(env, S(a)); }
DOMAIN(jstring, Receive) { return taken < posted ? JNI(NewStringUTF, inbox[taken++]) : NULL; }
VOID(2, Join) { join(S(a), S(b)); }
VOID(4, MentleLoginDomain) { account(S(a), S(b)); }
VOID(6, MentleRegisterDomain) { account(S(a), S(c)); }

DOMAIN(void, Leave) {
  endpoints = 0;
  post("[6,{},\"wamp.close.normal\"]");
}

VOID(5, Subscribe) { endpoint[endpoints++] = (struct endpoint){'s', S(b), UNDER(a)}; }
VOID(3, Unsubscribe) { find('s', S(a))->kind = 0; }

VOID(4, Publish) {
  char *uri = UNDER(a), *pubID = S(b), *args = S(c), *kwargs = S(d);
  for (int i = 0; i < endpoints; i++)
    if (endpoint[i].kind == 's' && !strcmp(endpoint[i].value, uri))
      post(TEXT("[36,\"%s\",\"%s\",{},%s,%s]", endpoint[i].key, pubID, args, kwargs));
}

VOID(5, Register) { endpoint[endpoints++] = (struct endpoint){'r', UNDER(a), S(b)}; }
VOID(3, Unregister) { find('r', UNDER(b))->kind = 0; }
VOID(2, CallExpects) { endpoint[endpoints++] = (struct endpoint){'e', S(a), S(b)}; }

VOID(4, Call) {
  struct endpoint *registration = find('r', UNDER(a));
  if (registration->kind) post(TEXT("[68,\"%s\",\"%s\",{},%s,%s]", S(b), registration->value, S(c), S(d)));
  else post(TEXT("[8,48,\"%s\",{},\"wamp.error.no_such_procedure\"]", S(b)));
}

VOID(2, Yield) {
  char *callID = S(a), *yield = S(b), *result = TEXT("[50,\"%s\",{},%s]", callID, yield);
  struct endpoint *expectation = find('e', callID);
  if (cumin && expectation->kind && strcmp(expectation->value, yield)) {
    say(Warn, "Warn", TEXT("call %s expected %s, got %s", callID, expectation->value, yield));
    if (cumin == Strict) result = TEXT("[8,48,\"%s\",{},\"wamp.error.invalid_argument\",%s]", callID, yield);
  }
  post(result);
}

VOID(3, YieldError) { post(TEXT("[8,48,\"%s\",{},\"wamp.error.runtime_error\",%s,%s]", S(a), S(b), S(c))); }
