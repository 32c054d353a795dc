/*
 * Read-only repository that serves File results for FileQuery specifications through a FileLoader,
 * either blocking in get or via a callback in query. Every other Repository operation throws
 * UnsupportedOperationException, and a specification of any other type is rejected with an
 * INVALID_PARAMETERS QueryException.
 */
package com.fenrelio.sdk.storage;

import com.fenrelio.sdk.domain.repository.QueryCallback;
import com.fenrelio.sdk.domain.repository.QueryException;
import com.fenrelio.sdk.domain.repository.Repository;
import com.fenrelio.sdk.domain.repository.Specification;

import java.io.File;
import java.util.List;

class FileRepository implements Repository<File> {
    private final FileLoader loader;

    FileRepository(FileLoader loader) {
        this.loader = loader;
    }

    @Override
    public void add(List<File> items) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(File item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(File item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void update(File item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<File> query(Specification specification) {
        throw new UnsupportedOperationException();
    }

    @Override
    public File get(Specification specification) throws QueryException {
        // A non-FileQuery specification, including null, fails the instanceof test and is thrown
        // as INVALID_PARAMETERS before the loader is called.
        if (!(specification instanceof FileQuery)) {
            throw new QueryException(QueryError.INVALID_PARAMETERS, "Unsupported Specification: " + specification);
        }
        return this.loader.loadFile((FileQuery)specification);
    }

    @Override
    public void query(Specification specification, QueryCallback<File> callback) {
        if (specification instanceof FileQuery) {
            this.loader.loadAsync((FileQuery)specification, new FileLoader.LoadListener() {
                @Override
                public void onLoaded(File value) {
                    // Results are reported with the specification originally passed to query.
                    callback.onResult(specification, value);
                }

                @Override
                public void onError(FileQuery specification, QueryException ex) {
                    // This parameter shadows the outer specification, so errors carry the query
                    // the loader passes back.
                    callback.onError(specification, ex);
                }
            });
        } else {
            // In the callback form an unsupported specification is reported through onError
            // instead of being thrown.
            callback.onError(specification, new QueryException(QueryError.INVALID_PARAMETERS, "Unsupported Specification: " + specification));
        }
    }
}
