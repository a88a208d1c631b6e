// Stand-in for the EAI host: the message encryption setting (the stand-in sends messages plain).
package com.tmaxsoft.schemas.anylink;

public enum EncryptAlgorithmType {
	NONE
}
