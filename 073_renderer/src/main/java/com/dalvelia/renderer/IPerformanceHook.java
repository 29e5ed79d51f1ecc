package com.dalvelia.renderer;

public interface IPerformanceHook {

	public void setPerformanceTarget(IPerformanceTarget perf);
}
