// Stand-in for play-services-basement's R8-renamed dynamite.zze (package-private there): Lock only names it
// as the key of a component asked from the container.
package com.google.android.gms.dynamite;

public class zze {
}
