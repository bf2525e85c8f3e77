/*
 * Outcome of a group load: the code constructor serves failures and leaves getGroups null, while
 * the list constructor always sets SUCCESS.
 */
package com.quatavik.callmy.v2;

import java.util.List;

public class LoadGroupsTaskResult extends OperationTaskResult
{
    private List<Group> mGroups;

    public LoadGroupsTaskResult(OperationTaskResultCode code)
    {
        super(code);
    }

    public LoadGroupsTaskResult(List<Group> groups)
    {
        super(OperationTaskResultCode.SUCCESS);
        this.mGroups = groups;
    }

    public List<Group> getGroups()
    {
        return mGroups;
    }
}
