package adobe.robohelp.server;

/**
 * Contents agent. It reads nothing beyond what the base class reads for the Contents subpane.
 */
public class CServerSkinTOCAgent extends CServerSkinAgent {
		public CServerSkinTOCAgent() {
			super(ServerSkinUtils.EServerAgentType.ESAT_TOC);
		}

		//set local agent data return true if data entet
		@Override
		public boolean SetData(GlobalData gblData, ProjectWindow prjWnd, HelpProject prj) {
			if (super.SetData(gblData, prjWnd, prj) == false)
				return(false);

			return(true);
		}
	};
