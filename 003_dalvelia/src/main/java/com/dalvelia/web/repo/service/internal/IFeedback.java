/*
 * Contract for a progress sink that tasks append text to.
 */
package com.dalvelia.web.repo.service.internal;

public interface IFeedback
{
   void append(String message);

   String getInnerContent();
}
