package adobe.robohelp.server;

import java.util.ArrayList;

// **************************************************
// Project UI data file for single projects
//
// This handles only single projects by adding only the associated project HHK
// **************************************************
class WHIndexSingleProject extends IndexProject
{
    // **************************************************
    // Update catalog of all project index files
    //
    // Return - true if the project was rebuilt
    // **************************************************
    public boolean refresh(IndexAgentData agentdata, HelpProject helpPrj)
    {
        // Assigned before BuildProject because GetProjectHHKs reads it.
        m_agentData = agentdata;

        // Check files
        String strHHKFileName = helpPrj.getFileNameList().get("ndx");
        // A project without an "ndx" entry is never rebuilt and returns false.
        if (strHHKFileName != null)
        {
            // Rebuild when DoesFileExist reports -1 for the file or any registered file has
            // changed; otherwise the current catalog is kept.
            if (monitorLst.DoesFileExist(strHHKFileName) == -1 || monitorLst.haveChanged())
            {
                BuildProject();
                return true;
            }
        }
        return false;
    }

    // **************************************************
    // Add the given proj to the list of index files
    // **************************************************
    @Override
    protected void GetProjectHHKs(String strProj, ArrayList<String> arrNames, ArrayList<String> arrFiles)
    {
        HelpProject prj = m_agentData.m_gblData.getWebHelpList().getProject(strProj);
        if (prj != null)
        {
            // Make sure index exists
            String strHHKFileName = prj.getFileNameList().get("ndx");
            // Name and file are added together so both lists stay index-aligned; a project without
            // an "ndx" entry adds nothing.
            if (strHHKFileName != null) {
                // Add to list
                arrNames.add(strProj);
                String sIndexFile = prj.GetFilePathNameFromMoniker("ndx");
                arrFiles.add(sIndexFile);
                monitorLst.register(sIndexFile);
            }
        }
    }
}
