/*
 * Declares an empty client class with no fields or methods.
 */
package com.dalvelor.frame.distributed;

public class DistributedFrameClient
{
}
