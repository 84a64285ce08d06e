// Written into a published project as server_init.js: where the server and its projects are.
var gbRHServer = true;
var gRHServerPublishBaseUrl = {{PUBLISH_BASE_URL}};
var gRHServerProjectsBaseUrl = {{PROJECTS_BASE_URL}};
