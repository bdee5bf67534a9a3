// Stand-in for the cloud client's role of a user in a project.
package com.torlelin.cloud.v2.pojo;

public enum Role {
	CLOUD_ADMIN, PROJECT_ADMIN, USER
}
