/*
 * Extends a launch environment array with the cloud URL and access key. A device query is also
 * added when AdHocDevice.MANAGER reports a device UID.
 */
package com.torlelin.ide.cloud;

import com.torlelin.stae.cloud.views.AdHocDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.debug.core.DebugPlugin;

public class LaunchUtils {
	
	
	
	public static String[] appendCloudEnvironmentVariables(String[] env) {
		CloudProvider provider = CloudProvider.getInstance();
		List<String> additions = new ArrayList<>();
		
		String url = provider.getUrl();
		String accessKey = provider.getAccessKey();
		// Nothing is added unless both the URL and the access key are non-empty; in that case the
		// input array is returned unchanged.
		if( url != null && !url.isEmpty() && accessKey != null && !accessKey.isEmpty() ) {
			additions.add("url="+url);
			additions.add("accessKey="+accessKey);
			String deviceUid = AdHocDevice.MANAGER.getDeviceUid();
			if (deviceUid != null) {
				additions.add("deviceQuery=@serialnumber='" + deviceUid + "'");
			}
			
		}
		if( additions.isEmpty() ) {
			return env;
		}
		// A null env is replaced by the native environment as KEY=VALUE entries before appending.
		// The result therefore carries the native variables as well as the cloud ones.
		if( env == null ) {
			env = DebugPlugin
					.getDefault()
					.getLaunchManager()
					.getNativeEnvironmentCasePreserved()
					.entrySet()
					.stream()
					.map( e -> e.getKey() + "=" + e.getValue() )
					.toArray(i -> new String[i]);
		}
		// Existing entries keep their positions and the additions follow them. For example, 3
		// entries plus url and accessKey give a 5-entry array, with the new entries at indexes 3
		// and 4.
		String[] newEnv = Arrays.copyOf(env, env.length + additions.size());
		System.arraycopy(additions.toArray(new String[additions.size()]), 0, newEnv, env.length, additions.size());
		return newEnv;
	}

}
