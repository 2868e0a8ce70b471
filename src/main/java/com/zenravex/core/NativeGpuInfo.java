package com.zenravex.core;

/**
 * The GPU vendor as Vulkan names it. Only native code can create the Vulkan instance that this
 * needs, and this library ships none, so the answer is null and the caller goes on to the driver
 * files.
 */
public final class NativeGpuInfo
{
    private NativeGpuInfo()
    {
    }

    public static String getVulkanGpuVendor()
    {
        return null;
    }
}
