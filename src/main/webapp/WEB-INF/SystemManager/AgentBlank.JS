// A blank agent script: stands where a project has no script of its own.
