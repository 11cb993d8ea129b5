package local.meeting.nativecheck
