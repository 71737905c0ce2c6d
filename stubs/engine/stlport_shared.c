/*
 * libstlport_shared.so stand-in.
 *
 * The real app ships the maker's C++ runtime library under this name and loads it before the
 * engine (HhcApp: System.loadLibrary("stlport_shared")). The plain C engine stand-in
 * (hhc_native.c) needs no C++ runtime, so this library is deliberately empty: it exists only so
 * that the loadLibrary call succeeds.
 */
