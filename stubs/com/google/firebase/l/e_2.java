// Stand-in for Firebase heartbeat: the marker type of heartbeat consumers. Written from the
// first-commit files' callers, which use only the type.
package com.google.firebase.l;

public interface e_2 {
}
