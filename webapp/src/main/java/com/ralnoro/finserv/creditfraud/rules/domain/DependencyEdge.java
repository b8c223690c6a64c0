/*
 * Immutable pair of rule ids, a prior rule and an after rule, fixed by the only constructor.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public class DependencyEdge
  {
  private int priorId = -1;
  private int afterId = -1;

  public DependencyEdge(int prior, int after)
    {
    this.priorId = prior;
    this.afterId = after;
    }

  public int getPriorRuleId()
    {
    return this.priorId;
    }

  public int getAfterRuleId()
    {
    return this.afterId;
    }

  }
