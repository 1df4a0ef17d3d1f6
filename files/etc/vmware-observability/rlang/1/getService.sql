SELECT pathtobinary, upper(ifnull(state, 'stopped')) AS state, status FROM services WHERE name = ?
