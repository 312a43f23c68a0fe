/*
 * Wraps a list of RemoteFile entries in an Envelope, exposed in JSON through the files getter.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class FilesEnvelope extends Envelope {
    private List<RemoteFile> _files;

    @JsonGetter
	public List<RemoteFile> getFiles() {
		return _files;
	}

    public void setFiles(List<RemoteFile> files) {
		_files = files;
	}
}
