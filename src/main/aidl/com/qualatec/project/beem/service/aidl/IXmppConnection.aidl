package com.qualatec.project.beem.service.aidl;

interface IXmppConnection {
}
