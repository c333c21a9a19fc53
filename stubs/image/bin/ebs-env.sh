# Stand-in for the environment file of an Oracle E-Business Suite application tier (APPS<SID>_<host>.env):
# makes the directories under $EBS_BASE (default /tmp/ebs) and exports the variables the OAForms and
# OAFramework resources check. Source it before running the installer: . ./ebs-env.sh
EBS_BASE=${EBS_BASE:-/tmp/ebs}
export APPL_TOP=$EBS_BASE/appl AU_TOP=$EBS_BASE/appl/au/12.0.0 FND_TOP=$EBS_BASE/appl/fnd/12.0.0
export c_MARKVIEW_TOP=$APPL_TOP/markview/12.0.0 COMMON_TOP=$EBS_BASE/comn JAVA_TOP=$EBS_BASE/comn/java/classes
export APPLTMP=$EBS_BASE/tmp APPLPTMP=$EBS_BASE/ptmp ORACLE_HOME=$EBS_BASE/10.1.2
export FORMS_PATH=$AU_TOP/resource:$AU_TOP/forms/US
mkdir -p "$AU_TOP/resource" "$AU_TOP/forms/US" "$FND_TOP" "$c_MARKVIEW_TOP" "$JAVA_TOP" "$APPLTMP" "$APPLPTMP" "$ORACLE_HOME/forms"
