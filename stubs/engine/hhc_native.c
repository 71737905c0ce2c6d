/*
 * libhhc-native.so stand-in.
 *
 * A plain C stand-in for the maker's native engine (DD interpreter, Lua methods and HART stack),
 * which can't be had. It serves one fixed menu tree for a "Demo transmitter" device description,
 * keeps the variable values in memory, runs three fixed methods as small state machines driven by
 * MyWidget's dialog results, and simulates the adapter channels. It does no networking and no
 * I/O other than appending to the operation log.
 *
 * Every callback into Java happens synchronously on the calling thread with that call's JNIEnv.
 * Class references are looked up while Java is calling in and kept as global references. A Java
 * exception thrown by a callback is described, cleared and treated as failure (false).
 * There is no locking: the app calls the engine from one thread at a time.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>

/* ---- the fixed menu tree ------------------------------------------------------------------- */

enum { ROOT = 1, ONLINE = 2, OFFLINE = 3, DEV = 10, PVMENU = 11,
       PV = 20, AO = 21, TAG = 22, MSG = 23, DATE = 24, UNIT = 25, LOOP = 30, SETTAG = 31,
       SETDATE = 32 };
enum { IT_MENU = 0, IT_VAR = 1, IT_METHOD = 3 };                 /* item types */
enum { VT_FLOAT = 2, VT_ENUM = 4, VT_ASCII = 5, VT_PACKED = 6, VT_DATE = 8 }; /* MitVarType */

static const char *const unit_en[] = { "kPa", "MPa", "bar", "psi" };
static const char *const unit_zh[] = { "千帕", "兆帕", "巴", "磅/平方英寸" };

typedef struct {
    int id, type;
    const char *idstr, *en, *zh, *help_en, *help_zh;
    /* variables only */
    int vtype, size, writable, trend;
    double lo, hi;
    const char *unit_en, *unit_zh;
    const char *const *enum_en, *const *enum_zh;
    int nenum;
    /* current value: num (FLOAT), idx (ENUMERATED) or text (the others) */
    double num;
    int idx;
    char text[20];
} Item;

static Item items[] = {
    { .id = ROOT, .type = IT_MENU, .idstr = "MENU_ROOT", .en = "HHC", .zh = "手操器",
      .help_en = "", .help_zh = "" },
    { .id = ONLINE, .type = IT_MENU, .idstr = "MENU_ONLINE", .en = "Online", .zh = "在线",
      .help_en = "Connect to the device on the open channel", .help_zh = "通过已打开的通道连接设备" },
    { .id = OFFLINE, .type = IT_MENU, .idstr = "MENU_OFFLINE", .en = "Offline", .zh = "离线",
      .help_en = "Browse the offline device description", .help_zh = "浏览离线设备描述" },
    { .id = DEV, .type = IT_MENU, .idstr = "MENU_DEVICE", .en = "Demo transmitter",
      .zh = "演示变送器", .help_en = "Demo device description", .help_zh = "演示设备描述" },
    { .id = PVMENU, .type = IT_MENU, .idstr = "MENU_PROCESS_VARIABLES", .en = "Process variables",
      .zh = "过程变量", .help_en = "PV and AO", .help_zh = "主变量和模拟输出" },
    { .id = PV, .type = IT_VAR, .idstr = "VAR_PV", .en = "PV", .zh = "主变量",
      .help_en = "Primary variable", .help_zh = "主变量", .vtype = VT_FLOAT, .size = 4,
      .trend = 1, .lo = 0, .hi = 100, .num = 12.345 },
    { .id = AO, .type = IT_VAR, .idstr = "VAR_AO", .en = "AO", .zh = "模拟输出",
      .help_en = "Analog output current", .help_zh = "模拟输出电流", .vtype = VT_FLOAT,
      .size = 4, .writable = 1, .lo = 4, .hi = 20, .unit_en = "mA", .unit_zh = "毫安", .num = 4 },
    { .id = TAG, .type = IT_VAR, .idstr = "VAR_TAG", .en = "Tag", .zh = "位号",
      .help_en = "Device tag, up to 8 characters", .help_zh = "设备位号，最多8个字符",
      .vtype = VT_PACKED, .size = 6, .writable = 1, .text = "TAG001" },
    { .id = MSG, .type = IT_VAR, .idstr = "VAR_MESSAGE", .en = "Message", .zh = "信息",
      .help_en = "Free text, up to 16 characters", .help_zh = "自由文本，最多16个字符",
      .vtype = VT_ASCII, .size = 16, .writable = 1, .text = "DEMO" },
    { .id = DATE, .type = IT_VAR, .idstr = "VAR_DATE", .en = "Date", .zh = "日期",
      .help_en = "Device date", .help_zh = "设备日期", .vtype = VT_DATE, .size = 3,
      .writable = 1, .text = "2020-01-01" },
    { .id = UNIT, .type = IT_VAR, .idstr = "VAR_PV_UNIT", .en = "PV unit", .zh = "主变量单位",
      .help_en = "Unit of the primary variable", .help_zh = "主变量的单位", .vtype = VT_ENUM,
      .size = 1, .writable = 1, .enum_en = unit_en, .enum_zh = unit_zh, .nenum = 4, .idx = 0 },
    { .id = LOOP, .type = IT_METHOD, .idstr = "METHOD_LOOP_TEST", .en = "Loop test",
      .zh = "回路测试", .help_en = "Set the output current", .help_zh = "设置输出电流" },
    { .id = SETTAG, .type = IT_METHOD, .idstr = "METHOD_SET_TAG", .en = "Set tag",
      .zh = "设置位号", .help_en = "Write a new tag", .help_zh = "写入新位号" },
    { .id = SETDATE, .type = IT_METHOD, .idstr = "METHOD_SET_DATE", .en = "Set date",
      .zh = "设置日期", .help_en = "Write a new date", .help_zh = "写入新日期" },
};
#define COUNT(a) ((int)(sizeof (a) / sizeof (a)[0]))
#define NITEMS COUNT(items)

static const int root_items[] = { ONLINE, OFFLINE };
static const int dev_items[] = { PVMENU, TAG, MSG, DATE, UNIT, LOOP, SETTAG, SETDATE };
static const int pv_items[] = { PV, AO };

/* ---- engine state --------------------------------------------------------------------------- */

static int g_cur = ROOT;     /* current menu */
static int g_online;         /* device root reached through "Online" */
static int g_zh;             /* language: 0 English, 1 Chinese */
static int g_role = 1;       /* 0: everything read-only */
static char *g_runtime_dir, *g_user_dir;

enum { CH_NONE, CH_UDP, CH_OTG };
static int g_channel = CH_NONE;  /* channel open for going online */
static int g_udp_state;          /* 0 disconnected, 1 connected, 2 connecting, 3 refused */

enum { M_IDLE, M_LT_SELECT, M_LT_INPUT, M_ST_DIALOG, M_SD_DIALOG, M_REPORT };
static int g_mstate = M_IDLE;    /* method state machine */
static int g_sel = -1;           /* last setSelectResult */

static jclass g_hhc;             /* cn.ixnorex.hhc.HhcNative */
static jclass g_item_cls;        /* cn.ixnorex.hhc.DdMenuItem */
static jobject g_widget;         /* the MyWidget instance */
static jfieldID f_id, f_label, f_help, f_type, f_value, f_unit, f_handling;

static Item *find(int id)
{
    for (int i = 0; i < NITEMS; i++)
        if (items[i].id == id)
            return &items[i];
    return NULL;
}

static Item *find_var(int id) { Item *it = find(id); return it && it->type == IT_VAR ? it : NULL; }

static int writable(const Item *it) { return it && it->type == IT_VAR && it->writable && g_role > 0; }
static const char *tr(const char *en, const char *zh) { return g_zh ? zh : en; }
static const char *label(const Item *it) { return tr(it->en, it->zh); }

static const int *children(int menu, int *n)
{
    switch (menu) {
    case ROOT: *n = COUNT(root_items); return root_items;
    case DEV: *n = COUNT(dev_items); return dev_items;
    case PVMENU: *n = COUNT(pv_items); return pv_items;
    default: *n = 0; return NULL;
    }
}

static int parent(int menu) { return menu == DEV ? ROOT : menu == PVMENU ? DEV : 0; }

static const char *enum_label(const Item *it, int k) { return tr(it->enum_en[k], it->enum_zh[k]); }

/* Fixed three decimals without printf's locale-dependent decimal point. */
static void fmt3(double v, char *buf, size_t n)
{
    long long m = (long long)(v * 1000.0 + (v < 0 ? -0.5 : 0.5));
    long long a = m < 0 ? -m : m;
    snprintf(buf, n, "%s%lld.%03lld", m < 0 ? "-" : "", a / 1000, a % 1000);
}

static void value_str(const Item *it, char *buf, size_t n)
{
    if (it->vtype == VT_FLOAT)
        fmt3(it->num, buf, n);
    else if (it->vtype == VT_ENUM)
        snprintf(buf, n, "%s", enum_label(it, it->idx));
    else
        snprintf(buf, n, "%s", it->text);
}

static const char *unit_str(const Item *it)
{
    if (it->id == PV) {
        Item *u = find(UNIT);
        return enum_label(u, u->idx);
    }
    return it->unit_en ? tr(it->unit_en, it->unit_zh) : "";
}

static int max_chars(const Item *it) { return it->vtype == VT_PACKED ? it->size / 3 * 4 : it->size; }

static void range_str(const Item *it, char *buf, size_t n)
{
    char lo[32], hi[32];
    size_t len;
    switch (it->vtype) {
    case VT_FLOAT:
        fmt3(it->lo, lo, sizeof lo);
        fmt3(it->hi, hi, sizeof hi);
        snprintf(buf, n, "%s - %s %s", lo, hi, unit_str(it));
        break;
    case VT_ASCII:
    case VT_PACKED:
        snprintf(buf, n, tr("Up to %d characters", "最多 %d 个字符"), max_chars(it));
        break;
    case VT_ENUM:
        buf[0] = 0;
        for (int k = 0; k < it->nenum; k++) {
            len = strlen(buf);
            snprintf(buf + len, n - len, "%s%s", k ? ", " : "", enum_label(it, k));
        }
        break;
    default:
        snprintf(buf, n, "yyyy-MM-dd");
    }
}

/* ---- parsing and validation ----------------------------------------------------------------- */

/* Copies s without surrounding white space; fails if it does not fit. */
static int trim(const char *s, char *out, size_t n)
{
    const char *e;
    while (isspace((unsigned char)*s))
        s++;
    for (e = s + strlen(s); e > s && isspace((unsigned char)e[-1]); e--)
        ;
    if ((size_t)(e - s) >= n)
        return -1;
    memcpy(out, s, e - s);
    out[e - s] = 0;
    return 0;
}

/* [+-]digits[.digits] or [+-].digits, at most 15 digits; locale independent. */
static int parse_num(const char *s, double *out)
{
    long long mant = 0;
    double scale = 1;
    int neg = 0, digits = 0, dot = 0;
    if (*s == '+' || *s == '-')
        neg = *s++ == '-';
    for (; *s; s++) {
        if (*s == '.' && !dot)
            dot = 1;
        else if (*s >= '0' && *s <= '9' && ++digits <= 15)
            mant = mant * 10 + (*s - '0'), scale *= dot ? 10 : 1;
        else
            return -1;
    }
    if (!digits)
        return -1;
    *out = (neg ? -mant : mant) / scale;
    return 0;
}

/* Reads 'min'..'max' digits; returns the number or -1. */
static int read_digits(const char **p, int min, int max)
{
    int v = 0, k = 0;
    for (; **p >= '0' && **p <= '9' && k < max; k++)
        v = v * 10 + (*(*p)++ - '0');
    return k >= min ? v : -1;
}

/* yyyy-M-d, a valid calendar date, written back as yyyy-MM-dd. */
static int parse_date(const char *s, char *out, size_t n)
{
    static const int dim[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    int y, m, d, leap;
    if ((y = read_digits(&s, 4, 4)) < 1 || *s++ != '-' || (m = read_digits(&s, 1, 2)) < 1
        || *s++ != '-' || (d = read_digits(&s, 1, 2)) < 1 || *s || m > 12)
        return -1;
    leap = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0;
    if (d > dim[m - 1] + (m == 2 && leap))
        return -1;
    snprintf(out, n, "%04d-%02d-%02d", y, m, d);
    return 0;
}

/* Label in either language (ASCII case ignored) or index as text. */
static int parse_enum(const Item *it, const char *s)
{
    for (int k = 0; k < it->nenum; k++)
        if (!strcasecmp(s, it->enum_en[k]) || !strcasecmp(s, it->enum_zh[k]))
            return k;
    if (*s && strspn(s, "0123456789") == strlen(s) && strlen(s) <= 3 && atoi(s) < it->nenum)
        return atoi(s);
    return -1;
}

/* Checks text against the variable's type; stores it only if all is well. */
static int store_var(Item *it, const char *text)
{
    char t[64], buf[20];
    size_t len = strlen(text);
    double v;
    int k;

    switch (it->vtype) {
    case VT_FLOAT:
        if (trim(text, t, sizeof t) || parse_num(t, &v) || v < it->lo || v > it->hi)
            return -1;
        it->num = v;
        return 0;
    case VT_ENUM:
        if (trim(text, t, sizeof t) || (k = parse_enum(it, t)) < 0)
            return -1;
        it->idx = k;
        return 0;
    case VT_DATE:
        if (trim(text, t, sizeof t) || parse_date(t, buf, sizeof buf))
            return -1;
        strcpy(it->text, buf);
        return 0;
    case VT_ASCII:
    case VT_PACKED:
        if (len > (size_t)max_chars(it))
            return -1;
        for (size_t i = 0; i <= len; i++) {
            char c = text[i];
            if (it->vtype == VT_PACKED && c >= 'a' && c <= 'z')
                c = (char)(c - 'a' + 'A');
            if (c && (c < 0x20 || c > (it->vtype == VT_PACKED ? 0x5f : 0x7e)))
                return -1;
            buf[i] = c;
        }
        strcpy(it->text, buf);
        return 0;
    }
    return -1;
}

/* ---- JNI plumbing ------------------------------------------------------------------------- */

/* Describes and clears a pending exception; returns -1 if there was one. */
static int exc(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return -1;
}

/* Looks up HhcNative while Java is calling in; a new class (new sandbox) replaces the old refs. */
static int bind(JNIEnv *env)
{
    jclass c = (*env)->FindClass(env, "cn/ixnorex/hhc/HhcNative");
    if (!c)
        return exc(env);
    if (!g_hhc || !(*env)->IsSameObject(env, c, g_hhc)) {
        if (g_hhc)
            (*env)->DeleteGlobalRef(env, g_hhc);
        if (g_item_cls)
            (*env)->DeleteGlobalRef(env, g_item_cls);
        g_item_cls = NULL;
        g_hhc = (*env)->NewGlobalRef(env, c);
    }
    (*env)->DeleteLocalRef(env, c);
    return 0;
}

static jclass item_class(JNIEnv *env)
{
    jclass c;
    if (g_item_cls)
        return g_item_cls;
    if (!(c = (*env)->FindClass(env, "cn/ixnorex/hhc/DdMenuItem")))
        return exc(env), NULL;
    f_id = (*env)->GetFieldID(env, c, "id", "I");
    f_label = (*env)->GetFieldID(env, c, "label", "Ljava/lang/String;");
    f_help = (*env)->GetFieldID(env, c, "help", "Ljava/lang/String;");
    f_type = (*env)->GetFieldID(env, c, "type", "I");
    f_value = (*env)->GetFieldID(env, c, "value", "Ljava/lang/String;");
    f_unit = (*env)->GetFieldID(env, c, "unit", "Ljava/lang/String;");
    f_handling = (*env)->GetFieldID(env, c, "handling", "I");
    if (exc(env))
        return NULL;
    g_item_cls = (*env)->NewGlobalRef(env, c);
    (*env)->DeleteLocalRef(env, c);
    return g_item_cls;
}

/* Calls a static HhcNative method returning void or boolean; false on any failure. */
static jboolean jcall(JNIEnv *env, const char *name, const char *sig, ...)
{
    jmethodID m;
    jboolean r = JNI_TRUE;
    va_list ap;
    if (!g_hhc)   /* no native has been called through bind() yet */
        return JNI_FALSE;
    if (!(m = (*env)->GetStaticMethodID(env, g_hhc, name, sig)))
        return exc(env), JNI_FALSE;
    va_start(ap, sig);
    if (sig[strlen(sig) - 1] == 'Z')
        r = (*env)->CallStaticBooleanMethodV(env, g_hhc, m, ap);
    else
        (*env)->CallStaticVoidMethodV(env, g_hhc, m, ap);
    va_end(ap);
    return exc(env) ? JNI_FALSE : r;
}

/* Calls a void instance method; -1 on failure. */
static int ocall(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    jclass c;
    jmethodID m;
    va_list ap;
    if (!obj)
        return -1;
    c = (*env)->GetObjectClass(env, obj);
    m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (!m)
        return exc(env), -1;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, obj, m, ap);
    va_end(ap);
    return exc(env);
}

static void notify_mit(JNIEnv *env, int id) { jcall(env, "notifyMitUpdate", "(I)V", id); }
static void notify_open(JNIEnv *env, int on) { jcall(env, "notifyHartL2ChannelOpenStateChange", "(Z)V", (jboolean)on); }
static void notify_udp(JNIEnv *env, int state)
{
    g_udp_state = state;
    jcall(env, "notifyHartL2UdpChannelStateChange", "(II)V", state, 0);   /* channel state, error code */
}
static jboolean adapter_license(JNIEnv *env) { return jcall(env, "checkAdapterLicense", "()Z"); }

static jstring jstr(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

static char *dup_str(JNIEnv *env, jstring s)
{
    const char *c;
    char *d;
    if (!s || !(c = (*env)->GetStringUTFChars(env, s, NULL)))
        return exc(env), NULL;
    d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static jobjectArray str_array(JNIEnv *env, const char *const *s, int n)
{
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jobjectArray a = (*env)->NewObjectArray(env, n, sc, NULL);
    for (int i = 0; a && i < n; i++) {
        jstring e = jstr(env, s[i]);
        (*env)->SetObjectArrayElement(env, a, i, e);
        (*env)->DeleteLocalRef(env, e);
    }
    (*env)->DeleteLocalRef(env, sc);
    return a;
}

/* MyWidget.messageBox4Lua(message, dialogType, isModal) */
static int message_box(JNIEnv *env, const char *text, int type, int modal)
{
    return ocall(env, g_widget, "messageBox4Lua", "(Ljava/lang/String;IZ)V", jstr(env, text), type,
                 (jboolean)modal);
}

/* ---- engine operations ---------------------------------------------------------------------- */

static int set_var(JNIEnv *env, int id, const char *text)
{
    Item *it = find_var(id);
    if (!text || !writable(it) || store_var(it, text))
        return -1;
    notify_mit(env, id);
    return 0;
}

static void enter(JNIEnv *env, int menu) { g_cur = menu; notify_mit(env, menu); }

static void go_offline(JNIEnv *env)
{
    g_online = 0;
    g_cur = ROOT;
    jcall(env, "notifyHartOnlineStateChange", "(Z)V", JNI_FALSE);
    notify_mit(env, ROOT);
}

static int go_online(JNIEnv *env)
{
    if (g_channel == CH_NONE) {
        message_box(env, tr("No adapter channel is open.", "没有打开的适配器通道。"), 0, 0);
        return -1;
    }
    if (!adapter_license(env))
        return -1;
    jcall(env, "notifyHartBusyStateChange", "(Z)V", JNI_TRUE);
    jcall(env, "notifyHartScanStateChange", "(ZI)V", JNI_TRUE, 0);
    jcall(env, "notifyHartScanStateChange", "(ZI)V", JNI_FALSE, 0);
    jcall(env, "checkDdLicense", "(Ljava/lang/String;)Z", jstr(env, "DEMO01")); /* LicenseManager decides */
    g_online = 1;
    g_cur = DEV;
    jcall(env, "notifyHartOnlineStateChange", "(Z)V", JNI_TRUE);
    notify_mit(env, DEV);
    jcall(env, "notifyHartBusyStateChange", "(Z)V", JNI_FALSE);
    return 0;
}

/* The final modal message of every method: "<label> is now <value> <unit>". */
static void report(JNIEnv *env, int id)
{
    Item *v = find(id);
    char val[32], msg[192];
    const char *u = unit_str(v);
    value_str(v, val, sizeof val);
    snprintf(msg, sizeof msg, tr("%s is now %s%s%s", "%s现为 %s%s%s"), label(v), val, *u ? " " : "", u);
    g_mstate = M_REPORT;
    if (message_box(env, msg, 0, 1))
        g_mstate = M_IDLE;
}

/* Starting a method abandons any method still running. The state is set before each dialog, so
 * an answer arriving from inside the call is handled correctly. */
static int start_method(JNIEnv *env, int id)
{
    static const char *const en[] = { "4 mA", "20 mA", "Other" };
    static const char *const zh[] = { "4 毫安", "20 毫安", "其他" };
    int r;

    g_sel = -1;
    if (id == LOOP) {
        g_mstate = M_LT_SELECT;
        r = ocall(env, g_widget, "selectBox4Lua", "(Ljava/lang/String;[Ljava/lang/String;)V",
                  jstr(env, label(find(LOOP))), str_array(env, g_zh ? zh : en, 3));
    } else if (id == SETTAG) {
        g_mstate = M_ST_DIALOG;
        r = ocall(env, g_widget, "setVarDialogFromLua", "(Ljava/lang/String;I)V",
                  jstr(env, tr("New tag", "新位号")), TAG);
    } else {
        g_mstate = M_SD_DIALOG;
        r = ocall(env, g_widget, "setVarDialogFromLua", "(Ljava/lang/String;I)V",
                  jstr(env, tr("New date", "新日期")), DATE);
    }
    if (r)
        g_mstate = M_IDLE;
    return r;
}

/* One answer (0 OK, 1 Cancel, -1 dismissed) moves the running method on by one step. */
static int method_step(JNIEnv *env, int btn)
{
    char range[64], msg[128], val[32];
    int st = g_mstate;

    g_mstate = M_IDLE;
    if (st == M_IDLE)
        return -1;
    if (btn != 0 || st == M_REPORT)
        return 0;              /* Cancel at any step, or the final message, ends the method */
    switch (st) {
    case M_LT_SELECT:
        if (g_sel == 0 || g_sel == 1) {
            set_var(env, AO, g_sel ? "20" : "4");
            report(env, AO);
        } else if (g_sel == 2) {
            range_str(find(AO), range, sizeof range);
            snprintf(msg, sizeof msg, tr("Output current, %s", "输出电流，%s"), range);
            value_str(find(AO), val, sizeof val);
            g_mstate = M_LT_INPUT;
            if (ocall(env, g_widget, "inputBox4Lua",
                      "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V",
                      jstr(env, label(find(LOOP))), jstr(env, msg), AO, jstr(env, val)))
                g_mstate = M_IDLE;
        }
        break;
    case M_LT_INPUT:           /* MyWidget has already written AO through setVar */
        report(env, AO);
        break;
    case M_ST_DIALOG:          /* likewise the tag */
        report(env, TAG);
        break;
    case M_SD_DIALOG:          /* and the date */
        report(env, DATE);
        break;
    }
    return 0;
}

static int mkdirs(const char *path)
{
    char p[4096];
    size_t n = strlen(path);
    if (n >= sizeof p)
        return -1;
    memcpy(p, path, n + 1);
    for (char *s = p + 1; ; s++) {
        if (*s == '/' || !*s) {
            char c = *s;
            *s = 0;
            if (mkdir(p, 0777) && errno != EEXIST)
                return -1;
            if (!(*s = c))
                break;
        }
    }
    return 0;
}

/* ---- HhcNative natives ------------------------------------------------------------------------ */

#define HN(ret, name) JNIEXPORT ret JNICALL Java_cn_ixnorex_hhc_HhcNative_##name
#define ARGS JNIEnv *env, jclass cls

HN(jint, log)(ARGS, jstring text)
{
    char dir[4096], path[4200];
    char *t;
    time_t now = time(NULL);
    struct tm tm;
    FILE *f;
    if (!g_user_dir)
        return -1;
    snprintf(dir, sizeof dir, "%s/log/op", g_user_dir);
    localtime_r(&now, &tm);
    snprintf(path, sizeof path, "%s/%04d-%02d-%02d.log", dir, tm.tm_year + 1900, tm.tm_mon + 1,
             tm.tm_mday);
    if (mkdirs(dir) || !(f = fopen(path, "a")))
        return -1;
    t = dup_str(env, text);
    fprintf(f, "%02d:%02d:%02d %s\n", tm.tm_hour, tm.tm_min, tm.tm_sec, t ? t : "");
    free(t);
    return fclose(f) ? -1 : 0;
}

HN(jint, initHhc)(ARGS, jstring runtimeDir, jstring userDir)
{
    bind(env);
    if (!userDir)
        return -1;
    free(g_runtime_dir);
    free(g_user_dir);
    g_runtime_dir = dup_str(env, runtimeDir);
    g_user_dir = dup_str(env, userDir);
    return g_user_dir ? 0 : -1;
}

HN(jboolean, isOnlineMode)(ARGS) { return g_online; }
HN(jboolean, isInRoot)(ARGS) { return g_cur == ROOT; }
HN(jboolean, isInDeviceRoot)(ARGS) { return g_cur == DEV; }

HN(jint, moveTo)(ARGS, jint pos)
{
    int n, id;
    const int *ch = children(g_cur, &n);
    bind(env);
    if (pos < 0 || pos >= n)
        return -1;
    id = ch[pos];
    if (id == ONLINE)
        return go_online(env);
    if (id == OFFLINE) {
        enter(env, DEV);
        return 0;
    }
    if (id == LOOP || id == SETTAG || id == SETDATE)
        return start_method(env, id);
    if (find(id)->type != IT_MENU)
        return -1;
    enter(env, id);
    return 0;
}

HN(jint, moveUp)(ARGS)
{
    bind(env);
    if (g_cur == ROOT)
        return -1;
    if (g_cur == DEV && g_online)
        go_offline(env);
    else
        enter(env, parent(g_cur));
    return 0;
}

HN(jint, setVar)(ARGS, jint id, jstring value)
{
    char *v;
    int r;
    bind(env);
    v = dup_str(env, value);
    r = set_var(env, id, v);
    free(v);
    return r;
}

HN(jobjectArray, getPath)(ARGS)
{
    const char *names[4];
    int chain[4], n = 0;
    for (int id = g_cur; id && n < 4; id = parent(id))
        chain[n++] = id;
    for (int i = 0; i < n; i++)
        names[i] = label(find(chain[n - 1 - i]));
    return str_array(env, names, n);
}

HN(jint, getIdByString)(ARGS, jstring str)
{
    char *s = dup_str(env, str);
    int id = -1;
    for (int i = 0; s && i < NITEMS; i++)
        if (!strcmp(s, items[i].idstr))
            id = items[i].id;
    free(s);
    return id;
}

HN(jstring, getOnlineDdId)(ARGS) { return jstr(env, g_online ? "DEMO01" : ""); }
HN(jstring, getLabel)(ARGS, jint id) { Item *it = find(id); return jstr(env, it ? label(it) : ""); }
HN(jint, getItemType)(ARGS, jint id) { Item *it = find(id); return it ? it->type : -1; }
HN(jint, getVarType)(ARGS, jint id) { Item *it = find_var(id); return it ? it->vtype : -1; }
HN(jint, getVarSize)(ARGS, jint id) { Item *it = find_var(id); return it ? it->size : 0; }
HN(jboolean, isVarInited)(ARGS, jint id) { return find_var(id) != NULL; }
HN(jboolean, isVarWritable)(ARGS, jint id) { return writable(find_var(id)); }
HN(jboolean, doesVarSupportTrend)(ARGS, jint id) { Item *it = find_var(id); return it && it->trend; }
HN(jstring, getVarUnit)(ARGS, jint id) { Item *it = find_var(id); return jstr(env, it ? unit_str(it) : ""); }

HN(jint, getVarEnumIndex)(ARGS, jint id) { Item *it = find_var(id); return it && it->vtype == VT_ENUM ? it->idx : -1; }
HN(jstring, getVarDecimalFormat)(ARGS, jint id)
{
    Item *it = find_var(id);
    return jstr(env, it && it->vtype == VT_FLOAT ? "0.000" : "");
}

HN(jstring, getVarValue)(ARGS, jint id)
{
    Item *it = find_var(id);
    char buf[64] = "";
    if (it)
        value_str(it, buf, sizeof buf);
    return jstr(env, buf);
}

HN(jstring, getVarRange)(ARGS, jint id)
{
    Item *it = find_var(id);
    char buf[128] = "";
    if (it)
        range_str(it, buf, sizeof buf);
    return jstr(env, buf);
}

HN(jobjectArray, getVarEnumStrings)(ARGS, jint id)
{
    Item *it = find_var(id);
    if (!it || it->vtype != VT_ENUM)
        return str_array(env, NULL, 0);
    return str_array(env, g_zh ? it->enum_zh : it->enum_en, it->nenum);
}

HN(jint, setLang)(ARGS, jstring lang)
{
    char *s;
    bind(env);
    s = dup_str(env, lang);
    g_zh = s && !strcmp(s, "中文");
    free(s);
    notify_mit(env, g_cur);
    return 0;
}

HN(jint, setRole)(ARGS, jint role) { bind(env); g_role = role; notify_mit(env, g_cur); return 0; }

HN(jobjectArray, getMenuItems)(ARGS)
{
    int n;
    const int *ch = children(g_cur, &n);
    jclass ic;
    jmethodID ctor;
    jobjectArray arr;
    bind(env);
    if (!(ic = item_class(env)) || !(ctor = (*env)->GetMethodID(env, ic, "<init>", "()V"))
        || !(arr = (*env)->NewObjectArray(env, n, ic, NULL)))
        return exc(env), NULL;
    for (int i = 0; i < n; i++) {
        Item *it = find(ch[i]);
        char val[64] = "";
        jobject o = (*env)->NewObject(env, ic, ctor);
        jfieldID sf[4] = { f_label, f_help, f_value, f_unit };
        const char *u = it->type == IT_VAR ? unit_str(it) : "";   /* value, unit: null if none */
        const char *sv[4] = { label(it), tr(it->help_en, it->help_zh),
                              it->type == IT_VAR ? val : NULL, *u ? u : NULL };
        if (!o)
            return exc(env), NULL;
        if (it->type == IT_VAR)
            value_str(it, val, sizeof val);
        for (int k = 0; k < 4; k++) {
            jstring js = sv[k] ? jstr(env, sv[k]) : NULL;
            (*env)->SetObjectField(env, o, sf[k], js);
            (*env)->DeleteLocalRef(env, js);
        }
        (*env)->SetIntField(env, o, f_id, it->id);
        (*env)->SetIntField(env, o, f_type, it->type);
        (*env)->SetIntField(env, o, f_handling, writable(it));
        (*env)->SetObjectArrayElement(env, arr, i, o);
        (*env)->DeleteLocalRef(env, o);
    }
    return arr;
}

HN(jint, getVarTrendRange)(ARGS, jint id, jobject range)
{
    Item *it = find_var(id);
    jclass c;
    jfieldID lo, hi;
    if (!it || it->vtype != VT_FLOAT || !range)
        return -1;
    c = (*env)->GetObjectClass(env, range);
    lo = (*env)->GetFieldID(env, c, "lowerRange", "F");
    hi = lo ? (*env)->GetFieldID(env, c, "upperRange", "F") : NULL;
    (*env)->DeleteLocalRef(env, c);
    if (!hi)
        return exc(env), -1;
    (*env)->SetFloatField(env, range, lo, (jfloat)it->lo);
    (*env)->SetFloatField(env, range, hi, (jfloat)it->hi);
    return 0;
}

/* ---- MyWidget natives ------------------------------------------------------------------------- */

JNIEXPORT jint JNICALL Java_cn_ixnorex_hhc_MyWidget_initJniEnv(JNIEnv *env, jobject self)
{
    bind(env);
    if (g_widget)
        (*env)->DeleteGlobalRef(env, g_widget);
    g_widget = (*env)->NewGlobalRef(env, self);
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_ixnorex_hhc_MyWidget_setSelectResult(JNIEnv *env, jobject self, jint idx)
{
    g_sel = idx;   /* MyWidget sends the selection just before the action result */
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_ixnorex_hhc_MyWidget_setActionResult(JNIEnv *env, jobject self, jint btn)
{
    bind(env);
    return method_step(env, btn);
}

/* ---- UdpHartChannel natives (no networking: the channel always "connects") -------------------- */

JNIEXPORT jint JNICALL Java_cn_ixnorex_hhc_wifiAdapter_UdpHartChannel_hartL2UdpConnect(
    ARGS, jstring androidId, jstring address, jstring id, jstring pairCode)
{
    bind(env);
    g_channel = CH_UDP;
    notify_open(env, 1);
    notify_udp(env, 2);
    notify_udp(env, 1);
    adapter_license(env);
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_ixnorex_hhc_wifiAdapter_UdpHartChannel_hartL2UdpDisconnect(ARGS)
{
    int was_open = g_channel == CH_UDP;
    bind(env);
    if (g_channel != CH_OTG) {
        g_channel = CH_NONE;
        notify_open(env, 0);
    }
    notify_udp(env, 0);
    if (was_open && g_online)
        go_offline(env);
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_ixnorex_hhc_wifiAdapter_UdpHartChannel_hartL2UdpGetConnectionState(ARGS)
{
    return g_udp_state;   /* the last state reported */
}

/* ---- UsbAdapter natives ----------------------------------------------------------------------- */

JNIEXPORT jint JNICALL Java_cn_ixnorex_hhc_usbAdapter_UsbAdapter_hartL2OtgOpenMaster(JNIEnv *env, jobject self)
{
    bind(env);
    g_channel = CH_OTG;
    notify_open(env, 1);
    adapter_license(env);
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_ixnorex_hhc_usbAdapter_UsbAdapter_hartL2OtgOpenSlave(
    JNIEnv *env, jobject self, jstring host, jstring sn, jstring pwd)
{
    bind(env);
    ocall(env, self, "slaveStateChange", "(I)V", 1);
    ocall(env, self, "slaveStateChange", "(I)V", 2);   /* waiting for a remote peer */
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_ixnorex_hhc_usbAdapter_UsbAdapter_hartL2OtgClose(JNIEnv *env, jobject self)
{
    int was_open = g_channel == CH_OTG;
    bind(env);
    if (g_channel != CH_UDP) {
        g_channel = CH_NONE;
        notify_open(env, 0);
    }
    if (was_open && g_online)
        go_offline(env);
    ocall(env, self, "slaveStateChange", "(I)V", 0);
    return 0;
}
