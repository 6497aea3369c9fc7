// Stand-in for the R8-renamed barcode internal zzi (no served artifact has it): Lock only takes it from the
// container and passes it on.
package com.google.mlkit.vision.barcode.internal;

public class zzi {
}
