// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served by a registry): keeps the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
	private final List<Kit> kits;

	private Fabric(Kit... kits) {
		this.kits = Arrays.asList(kits);
	}

	public static Fabric with(Context context, Kit... kits) {
		return new Fabric(kits);
	}
}
