/*
 * Plain holder passed between the command and HTTP layers; SimpleBaseCommand treats a non-null
 * object as success.
 */
package com.galrania.core.rpc;

/**
 * What a command's go() answers: object is the data (null on failure), message says why.
 */
public class Result {
	public Object object;
	public String message;
}
