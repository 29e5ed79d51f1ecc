/*
 * Returns the mapped replacement for a transform stack, or the stack itself when no map or key
 * exists.
 */
package com.dalvelia.markup.sc;

import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.Map;

public class StateMapper
{

  public static TrafoStack mapTrafoStack (Map<TrafoStack, TrafoStack> trafoMap, TrafoStack stack)
  {
    return trafoMap != null && trafoMap.containsKey(stack)? trafoMap.get(stack):stack;
  }

}
