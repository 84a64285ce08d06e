package adobe.robohelp.server;

import java.util.ArrayList;

// **************************************************
// Project UI data file for merged projects
//
// This handles only merged projects by adding the index file of every web help project
// to the base list
// **************************************************
class WHIndexMergedProject extends IndexProject
{
    // **************************************************
    // Add the index file of each web help project to the list
    // **************************************************
    @Override
    protected void GetProjectHHKs(String strProj, ArrayList<String> arrNames, ArrayList<String> arrFiles)
    {
        // strProj is not used. Every project in the web help list is added in list order, and each
        // name and file go in at the same index.
        HelpProjectList webPrjs = m_agentData.m_gblData.getWebHelpList();
        if (webPrjs != null)
        {
            for (int i = 0; i < webPrjs.getSize(); i++)
            {
                HelpProject prj = webPrjs.getItem(i);
                if (prj != null)
                {
                    String strProjName = prj.getName();

                    // Add to list
                    arrNames.add(strProjName);
                    // Each path is registered with monitorLst so later changes to it can be
                    // detected.
                    String sIndexFile = prj.GetFilePathNameFromMoniker("ndx");
                    arrFiles.add(sIndexFile);
                    monitorLst.register(sIndexFile);
                }
            }
        }
    }

    // **************************************************
    // Update catalog of all project index files
    // **************************************************
    public void refresh(IndexAgentData agentdata)
    {
        // GetProjectHHKs reads m_agentData, so it is assigned before rebuilding.
        m_agentData = agentdata;

        BuildProject();
    }
}
